package uk.co.senab.photoview;

/**
 * Stand-in for PhotoViewAttacher of PhotoView (com.github.chrisbanes.photoview, package
 * uk.co.senab.photoview), holding only the listener type the app names: f, told of a single tap
 * on the picture (the library's view-tap listener).
 */
public final class d {

    private d() {
    }

    public interface f {
        void a();
    }
}
