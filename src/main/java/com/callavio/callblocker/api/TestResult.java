/*
 * Lists self-test outcomes, each mapped to a string code "0" to "3" through getValue.
 */
package com.callavio.callblocker.api;

public enum TestResult {
    REQUIRED("0"),
    PASSED("1"),
    FAILED("2"),
    CANCELED("3");

    private String value;

    TestResult(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
