/*
 * Carries the outcome of one MinMaxRequest, which is either a MinMax or the Exception that
 * prevented it, with the other left null; callers test getE for null to tell success from failure.
 */
package com.peldavia.model.entities;

public class MinMaxResult {
    private MinMaxRequest request;
    private MinMax minMax;
    private Exception e;

    public MinMaxResult(MinMaxRequest request, MinMax minMax) {
        this.request = request;
        this.minMax = minMax;
        e = null;
    }

    public MinMaxResult(MinMaxRequest request, Exception e) {
        this.request = request;
        this.e = e;
        minMax = null;
    }

    public MinMaxRequest getRequest() {
        return request;
    }

    public MinMax getMinMax() {
        return minMax;
    }

    public Exception getE() {
        return e;
    }
}
