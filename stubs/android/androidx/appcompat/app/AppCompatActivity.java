// Stand-in for androidx AppCompatActivity: a plain FragmentActivity.
package androidx.appcompat.app;

public class AppCompatActivity extends androidx.fragment.app.FragmentActivity {
}
