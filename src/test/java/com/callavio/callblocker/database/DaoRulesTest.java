/*
 * Exercises the Room DAOs for the whitelist, blacklist and call log directly. Each DAO call goes
 * to one worker thread, because Room rejects queries on the main thread the test runs on.
 * Inserting a number already stored replaces the whole row, deletes match on the number alone, and
 * searches take SQL LIKE patterns. The call log test pins which rows countSince counts, the
 * newest-first order of getLatest and the size of getAll. The last test checks that the call log
 * LiveData can be garbage collected once its only observer is removed.
 */
package com.callavio.callblocker.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.callavio.callblocker.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The rules of the hand-written Room DAOs that the list, call log and dashboard jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest extends AppTestBase {

    /**
     * One day is 86,400,000 ms; DAY is a long, so products such as 40 * DAY (3,456,000,000) stay
     * long instead of overflowing int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * A single thread, so the DAO calls of a test run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Room refuses the main thread, which is the test's. */
    private <T> T off(Callable<T> task) throws Exception {
        // get() blocks until the task ends and rethrows any failure inside an ExecutionException.
        return worker.submit(task).get();
    }

    @Test
    public void listsReplaceTheSameNumberDeleteByKeyAndMatchWithLike() throws Exception {
        WhitelistContactDao white = ItemsRepositoryProvider.getWhitelistRepository().getDao();
        List<WhitelistContact> contacts = off(() -> {
            // The second insert reuses number ...0501 and replaces that row, name and source
            // included, so %0501 finds one row named New with source 3 and the count stays 2.
            white.insertOrReplace(new WhitelistContact("+12025550501", "Old", new Date(1000), 0),
                    new WhitelistContact("+12025550502", null, new Date(2000), 0));
            white.insertOrReplace(new WhitelistContact("+12025550501", "New", new Date(3000), 3));
            return white.searchByNumber("%0501");
        });
        assertEquals(1, contacts.size());
        assertEquals("New", contacts.get(0).getName());
        assertEquals(3, contacts.get(0).getSource());
        assertEquals(2, (int) off(white::count));
        off(() -> {
            // Delete matches by number: the name Other and the null date differ from the stored
            // row, yet that row goes.
            white.delete(new WhitelistContact("+12025550501", "Other", null, 0));
            return null;
        });
        assertEquals("+12025550502", off(() -> white.loadRecent(5)).get(0).getNumber());
        assertEquals(1, (int) off(white::count));

        BlacklistDao black = ItemsRepositoryProvider.getItemsRepository().getDao();
        List<BlacklistItem> items = off(() -> {
            // The second insert of ...0601 replaces the row, leaving name and notes null; in
            // +1202555060_ the _ matches one character, so both numbers are found.
            black.insertOrReplace(new BlacklistItem("+12025550601", "Spam", "Robocall", "daily", new Date(), 0),
                    new BlacklistItem("+12025550602", null, "Scam", null, null, 0));
            black.insertOrReplace(new BlacklistItem("+12025550601", null, "Fraud", null, new Date(), 0));
            return black.findByNumber("+1202555060_");
        });
        assertEquals(2, items.size());
        BlacklistItem replaced = off(() -> black.findByNumber("+12025550601")).get(0);
        assertEquals("Fraud", replaced.getReason());
        assertNull(replaced.getName());
        assertNull(replaced.getNotes());
        off(() -> {
            // None of the other fields have to match for the delete.
            black.delete(new BlacklistItem("+12025550601", "x", "y", "z", null, 5));
            return null;
        });
        assertEquals(1, (int) off(black::count));
        off(() -> {
            black.deleteAll();
            white.deleteAll();
            return null;
        });
        // deleteAll empties each table, so the sum is 0.
        assertEquals(0, off(black::count) + off(white::count));
    }

    @Test
    public void callLogCountsBlockedCallsSinceADateAndKeepsTheNewestFirst() throws Exception {
        CallLogDao log = ItemsRepositoryProvider.getCallLogRepository().getDao();
        long now = System.currentTimeMillis();
        off(() -> {
            // Per the asserts below, countSince counts only dated rows with status 2 or 3: 1
            // within a day (now-1000), 2 within a week (adds now-2 days), 3 since 0 (adds now-40
            // days). The status 1 and 4 rows and the null-date row are never counted.
            log.insert(new CallLog(0, "+12025550701", null, new Date(now - 1000), 2),
                    new CallLog(0, "+12025550702", null, new Date(now - 2 * DAY), 3),
                    new CallLog(0, "+12025550703", null, new Date(now - 40 * DAY), 2),
                    new CallLog(0, "+12025550704", "Ann", new Date(now - 500), 1),
                    new CallLog(0, "+12025550705", null, new Date(now), 4),
                    new CallLog(0, "+12025550706", null, null, 2));
            return null;
        });
        assertEquals(1, (int) off(() -> log.countSince(now - DAY)));
        assertEquals(2, (int) off(() -> log.countSince(now - 7 * DAY)));
        assertEquals(3, (int) off(() -> log.countSince(0)));
        // count sees all six rows, whatever their status or date.
        assertEquals(6, (int) off(log::count));

        // Newest first: the row at now, then the one at now-500.
        List<CallLog> latest = off(() -> log.getLatest(2));
        assertEquals("+12025550705", latest.get(0).getNumber());
        assertEquals("+12025550704", latest.get(1).getNumber());
        assertEquals("Ann", off(() -> log.findByNumber("%0704")).get(0).getName());
        // getAll returns five of the six rows, unlike count.
        assertEquals(5, off(log::getAll).size());
        off(() -> {
            // Deleting the newest row leaves ...0704 as the latest.
            log.delete(latest.get(0));
            return null;
        });
        assertEquals("+12025550704", off(() -> log.getLatest(1)).get(0).getNumber());
    }

    @Test
    public void callLogLiveDataGoesOnceNothingHoldsIt() throws Exception {
        // observeOnce holds the LiveData only in its own frame, so once it returns the weak
        // reference is the test's only link to it.
        WeakReference<LiveData<List<CallLog>>> watched = observeOnce();
        // Up to 50 rounds of gc with a 20 ms sleep, about one second, before the reference must be
        // cleared.
        for (int i = 0; i < 50 && watched.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(watched.get());
    }

    /** Observes the call log until its first list arrives, then lets go of it, as a closed screen does. */
    private static WeakReference<LiveData<List<CallLog>>> observeOnce() {
        LiveData<List<CallLog>> live = ItemsRepositoryProvider.getCallLogRepository().getAllLiveData();
        Observer<List<CallLog>> observer = list -> { };
        live.observeForever(observer);
        // The first list is loaded off the main thread, so the looper runs until it arrives before
        // the observer is removed.
        waitFor(() -> live.getValue() != null);
        live.removeObserver(observer);
        return new WeakReference<>(live);
    }
}
