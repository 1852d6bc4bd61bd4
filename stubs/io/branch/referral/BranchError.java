// Stand-in for the Branch SDK's error: a message and a code.
package io.branch.referral;

public class BranchError {
    private final String message;
    private final int code;

    public BranchError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message + " (" + code + ")";
    }
}
