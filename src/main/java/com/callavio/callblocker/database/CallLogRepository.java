/*
 * Wraps the call-log DAO so that callers never query on the main thread. Each async method starts
 * an AsyncTask that calls the DAO in doInBackground and hands the result to a callback in
 * onPostExecute, which runs on the main thread. The tasks are static nested classes that hold only
 * the DAO and the callback, not the repository. The live list is passed straight through, since
 * Room's LiveData already queries off the main thread.
 */
package com.callavio.callblocker.database;

import android.os.AsyncTask;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.callavio.callblocker.api.Result;

import java.util.List;

public class CallLogRepository {
    private final CallLogDao dao;

    CallLogRepository(ItemsRoomDatabase db) {
        dao = db.getCallLogDao();
    }

    /**
     * Counts the blocked or rejected rows dated at or after the given epoch-millisecond time.
     */
    void countBlockedSinceAsync(long date, CountCallback callback) {
        new CountSinceTask(dao, callback).execute(date);
    }

    /**
     * Exposed so that ItemsRepositoryProvider can delete all rows directly from its own background
     * task.
     */
    CallLogDao getDao() {
        return dao;
    }

    public LiveData<List<CallLog>> getAllLiveData() {
        return dao.getAllLiveData();
    }

    /**
     * Fire and forget: no callback reports whether the insert succeeded or failed.
     */
    public void insertAsync(CallLog... callLogs) {
        new InsertTask(dao).execute(callLogs);
    }

    void loadAllAsync(CallLogCallback callback) {
        new LoadAllTask(dao, callback).execute();
    }

    void loadRecentAsync(int limit, CallLogCallback callback) {
        new LoadRecentTask(dao, callback).execute(limit);
    }

    private static class InsertTask extends AsyncTask<CallLog, Void, Void> {
        private CallLogDao dao;

        InsertTask(CallLogDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(CallLog... callLogs) {
            // A null DAO makes the task a no-op rather than throwing.
            if (dao != null) {
                dao.insert(callLogs);
            }
            return null;
        }

    }

    private static class LoadRecentTask extends AsyncTask<Integer, Void, List<CallLog>> {
        private CallLogDao dao;
        private CallLogCallback callback;

        LoadRecentTask(CallLogDao dao, CallLogCallback callback) {
            this.dao = dao;
            this.callback = callback;
        }

        @Override
        protected List<CallLog> doInBackground(Integer... integers) {
            if (dao != null) {
                // Only the first argument is read; loadRecentAsync always passes exactly one
                // limit.
                return dao.getLatest(integers[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(@Nullable List<CallLog> callLogs) {
            if (callback != null) {
                // A null list means no DAO was available and is reported as a FAILED Result. An
                // empty table still goes to onSuccess, with an empty array.
                if (callLogs != null) {
                    callback.onSuccess(callLogs.toArray(new CallLog[0]));
                } else {
                    callback.onError(new Result(Result.State.FAILED, "Error: List is null"));
                }
            }
        }
    }

    private static class LoadAllTask extends AsyncTask<Void, Void, List<CallLog>> {
        private CallLogDao dao;
        private CallLogCallback callback;


        LoadAllTask(CallLogDao dao, CallLogCallback callback) {
            this.dao = dao;
            this.callback = callback;
        }

        @Override
        protected List<CallLog> doInBackground(Void... voids) {
            if (dao != null) {
                return dao.getAll();
            }
            return null;
        }

        @Override
        protected void onPostExecute(@Nullable List<CallLog> callLogs) {
            if (callback != null) {
                if (callLogs != null) {
                    callback.onSuccess(callLogs.toArray(new CallLog[0]));
                } else {
                    callback.onError(new Result(Result.State.FAILED, "Error: List is null"));
                }
            }
        }
    }

    private static class CountSinceTask extends AsyncTask<Long, Void, Integer> {
        private CallLogDao dao;
        private CountCallback callback;

        CountSinceTask(CallLogDao dao, CountCallback callback) {
            this.dao = dao;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Long... longs) {
            if (dao != null) {
                return dao.countSince(longs[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(@Nullable Integer i) {
            if (callback != null) {
                // A null count, which comes from a missing DAO, is reported as 0, so the callback
                // cannot tell an empty result from a missing DAO.
                callback.onResult(i != null ? i : 0);
            }
        }
    }

    public interface CallLogCallback {
        /**
         * Receives the rows as an array; both load methods order them newest date first.
         */
        void onSuccess(@Nullable CallLog... callLogs);

        void onError(Result result);
    }

    public interface CountCallback {
        void onResult(int number);
    }
}
