package uk.co.senab.photoview;

/**
 * Stand-in for PhotoViewAttacher of PhotoView (com.github.chrisbanes.photoview, package
 * uk.co.senab.photoview), holding only the listener type the app names: f, told of a single tap
 * on the picture (the library's view-tap listener), and attaching to a PhotoView: a(f) hands the
 * listener to the view, which does the zooming itself.
 */
public final class d {
    private final android.widget.ImageView view;

    private d() {
        view = null;
    }

    public d(android.widget.ImageView view) {
        this.view = view;
    }

    public void a(f listener) {
        // Other views drop the listener here, unlike the library attacher, which handles taps on
        // any ImageView.
        if (view instanceof PhotoView) {
            ((PhotoView) view).a(listener);
        }
    }

    public interface f {
        void a();
    }
}
