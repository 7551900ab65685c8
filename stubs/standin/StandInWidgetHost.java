/*
 * Stand-in for the launcher that hosts app widgets (a host program). Robolectric's widget manager
 * keeps each widget's views; this adds what the launcher does beyond that: an update by provider
 * name reaches every widget of that provider, a partial update applies its changes to the views the
 * widget already shows, the widget is shown on a screen of its own (so it is
 * laid out), its collection view is bound to the RemoteViewsService the widget names
 * (bindCollection, as the launcher binds it), and notifyAppWidgetViewDataChanged makes the bound
 * collection reload from the service's factory.
 * Use: @Config(shadows = StandInWidgetHost.class).
 */
package standin;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.android.internal.widget.IRemoteViewsFactory;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Shadows AppWidgetManager so that updates, partial updates and data-change notices act on the
 * views Robolectric keeps per widget, and bindCollection ties a collection view to a
 * RemoteViewsService factory through the Collection adapter.
 */
@Implements(AppWidgetManager.class)
public class StandInWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            views.reapply(getViewFor(id).getContext(), getViewFor(id));
        }
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
        for (int id : appWidgetIds) {
            View view = getViewFor(id).findViewById(viewId);
            if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() instanceof Collection) {
                ((Collection) ((AdapterView<?>) view).getAdapter()).reload();
            }
        }
    }

    /** Shows the widget on the home screen and binds its collection view to the service the intent names. */
    public void bindCollection(int appWidgetId, int viewId, Class<? extends RemoteViewsService> service, Intent intent) {
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(getViewFor(appWidgetId));
        RemoteViewsService s = Robolectric.setupService(service);
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(s.onBind(intent));
        AdapterView<?> view = (AdapterView<?>) getViewFor(appWidgetId).findViewById(viewId);
        ((AdapterView<android.widget.Adapter>) view).setAdapter(new Collection(view.getContext(), factory));
    }

    /** The launcher's adapter over a RemoteViewsService factory. */
    static final class Collection extends BaseAdapter {
        private final Context context;
        private final IRemoteViewsFactory factory;

        Collection(Context context, IRemoteViewsFactory factory) {
            this.context = context;
            this.factory = factory;
            call(() -> factory.onDataSetChanged());
        }

        void reload() {
            call(() -> factory.onDataSetChanged());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return call(factory::getCount);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return call(() -> factory.getItemId(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows come from the factory synchronously on the calling thread, unlike the
            // platform's RemoteViewsAdapter, which loads them in the background and shows a
            // loading view meanwhile.
            return call(() -> factory.getViewAt(position)).apply(context, parent);
        }

        private interface Remote<T> {
            T get() throws RemoteException;
        }

        private interface RemoteVoid {
            void run() throws RemoteException;
        }

        private static <T> T call(Remote<T> call) {
            try {
                return call.get();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void call(RemoteVoid call) {
            call(() -> {
                call.run();
                return null;
            });
        }
    }
}
