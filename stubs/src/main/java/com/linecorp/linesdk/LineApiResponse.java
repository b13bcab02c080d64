/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.LineApiResponse (the LINE SDK is not served by
 * the Maven registry): the answer of a LINE API call, its data when it succeeded.
 */
package com.linecorp.linesdk;

import java.util.NoSuchElementException;

public final class LineApiResponse<R> {
    private final LineApiResponseCode responseCode;
    private final R responseData;

    private LineApiResponse(LineApiResponseCode responseCode, R responseData) {
        this.responseCode = responseCode;
        this.responseData = responseData;
    }

    public static <R> LineApiResponse<R> createAsSuccess(R data) {
        return new LineApiResponse<>(LineApiResponseCode.SUCCESS, data);
    }

    public static <R> LineApiResponse<R> createAsError(LineApiResponseCode code) {
        return new LineApiResponse<>(code, null);
    }

    public boolean isSuccess() {
        return responseCode == LineApiResponseCode.SUCCESS;
    }

    /** The data of a successful call; a failed call has none. */
    public R getResponseData() {
        if (!isSuccess()) throw new NoSuchElementException("response " + responseCode + " has no data");
        return responseData;
    }
}
