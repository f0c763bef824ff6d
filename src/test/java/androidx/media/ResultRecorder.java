package androidx.media;

/** Test helper: MediaBrowserServiceCompat.Result's constructor is package-private; this keeps what is sent. */
public class ResultRecorder<T> extends MediaBrowserServiceCompat.Result<T> {

    public T sent;

    public ResultRecorder() {
        // The argument only labels the result.
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
