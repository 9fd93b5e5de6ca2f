// Stand-in for androidx FragmentActivity: an Activity exposing the platform fragment manager as the support one.
package androidx.fragment.app;

public class FragmentActivity extends android.app.Activity {
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
