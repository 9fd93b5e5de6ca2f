// Stand-in for androidx FragmentManager: wraps the platform android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {
    private final android.app.FragmentManager platform;

    public FragmentManager(android.app.FragmentManager platform) { this.platform = platform; }

    public android.app.FragmentManager getPlatformManager() { return platform; }
}
