/*
 * Base for asynchronous requests: a subclass's execute starts the work, records result, success
 * and finished state through the setters, then dispatches onFinished. The work runs on the
 * Executor the caller sets, and RequestApi names the backend.
 */
package yo.lib.radar.tile.request;

import android.support.annotation.UiThread;

import java.util.concurrent.Executor;

import rs.lib.k.Signal;

import yo.lib.radar.tile.RequestApi;

public abstract class Request<T> {
    protected RequestApi myRequestApi;
    private T myResult;
    /**
     * Dispatched when the request ends; listeners then read getResult and isSuccess.
     */
    public Signal onFinished = new Signal();
    private Executor myExecutor;
    private boolean myIsSuccess;
    private boolean myFinished;

    public boolean isFinished() {
        return myFinished;
    }

    public void setFinished(boolean finished) {
        myFinished = finished;
    }

    @UiThread
    public abstract void execute();

    public T getResult() {
        return myResult;
    }

    public void setResult(T result) {
        myResult = result;
    }

    public boolean isSuccess() {
        return myIsSuccess;
    }

    public void setSuccess(boolean success) {
        myIsSuccess = success;
    }

    public void setExecutor(Executor executor) {
        myExecutor = executor;
    }

    public Executor getExecutor() {
        return myExecutor;
    }

    public RequestApi getRequestApi() {
        return myRequestApi;
    }

    public void setRequestApi(RequestApi requestApi) {
        myRequestApi = requestApi;
    }
}
