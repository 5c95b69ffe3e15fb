/*
 * Holds an immutable pair of a State and a non-null message describing an operation's outcome.
 * Both fields are fixed at construction.
 */
package com.callavio.callblocker.api;

import androidx.annotation.NonNull;

public class Result {
    private final Result.State status;
    private final String message;

    public enum State { RUNNING, SUCCESS, FAILED, NO_DATA, NO_INTERNET }

    public Result(@NonNull Result.State status, @NonNull String message) {
        this.status = status;
        this.message = message;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public State getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Renders, for example, "Result( status=FAILED, message=timeout)".
        return Result.class.getSimpleName() + "( " +
                "status=" + status +
                ", message=" + message + ")";
    }
}
