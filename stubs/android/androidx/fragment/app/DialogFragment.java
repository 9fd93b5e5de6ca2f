// Stand-in for androidx DialogFragment: the platform DialogFragment, shown through a wrapped support manager.
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class DialogFragment extends android.app.DialogFragment {
    public void show(FragmentManager manager, String tag) {
        show(manager.getPlatformManager(), tag);
    }
}
