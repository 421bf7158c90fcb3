package android.support.v4.app;

/**
 * Test-only stand-in: zxing-android-embedded 3.6.0 (IntentIntegrator) was built on the support library, whose
 * references a Gradle build rewrites to androidx. Android verifies such a class lazily; the JVM rejects all of
 * IntentIntegrator unless this type exists, because forSupportFragment passes one as an Activity. Nothing uses it.
 */
public class FragmentActivity extends android.app.Activity {
}
