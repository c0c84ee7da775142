package app.net.event;

/**
 * An event on the app's EventBus: a code that says what happened, and its data.
 */
public class MessageEvent<T> {
    public final int code;
    public final T data;

    public MessageEvent(int code, T data) {
        this.code = code;
        this.data = data;
    }
}
