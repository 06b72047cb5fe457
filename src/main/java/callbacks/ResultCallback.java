package callbacks;

/**
 * Receives the result of one ISdkIntegrator operation: a value, true/false for success, or null
 * when it failed. Kotlin callers call it as a function: callback(result).
 */
public interface ResultCallback {
    void invoke(Object result);
}
