package async.lib;

import async.lib.functions.ResultCallback;

/**
 * A result that arrives later; a subscriber gets it once it is there.
 */
public class Deferred<T> {
    private T result;
    private boolean done;
    private ResultCallback<T> callback;

    public void subscribe(ResultCallback<T> callback) {
        this.callback = callback;
        if (done) {
            callback.onResult(result);
        }
    }

    public void resolve(T result) {
        this.result = result;
        this.done = true;
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
