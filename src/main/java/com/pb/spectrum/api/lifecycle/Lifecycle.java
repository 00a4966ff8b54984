package com.pb.spectrum.api.lifecycle;

/**
 * A bean that the platform initializes, stops and deinitializes.
 */
public interface Lifecycle {

    /**
     * The launcher calls initialize, then stop, then deinitialize.
     */
    void initialize() throws Exception;

    void stop(String message) throws Exception;

    void deinitialize() throws Exception;
}
