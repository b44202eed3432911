package com.EvmeVan;
import org.junit.Test;
public class ScratchH9Test extends AppTestBase {
    @Test public void t() throws Exception {
        System.out.println("VERSION=" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName + " APP=" + app.getString(R.string.user_header_app));
    }
}
