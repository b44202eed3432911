/*
 * A Robolectric test that switches the signed-up user to Simplified Chinese and finds the side
 * menu's consulting entry once the dashboard shows it. It fills the form, then checks both the
 * lead the backend receives and the QR code saved from the form.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.HamburgerMenuItem;
import com.EvmeVan.ui.touchdown.TouchDownActivity;
import com.EvmeVan.user.UserInfo;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The MBA consulting form, which the side menu offers in Chinese. */
public class ConsultingTest extends AppTestBase {

    /** The side menu's consulting item, which has its icon and no title. */
    private static HamburgerMenuItem consulting(DashboardActivity dashboard) {
        // Scans the option list's direct children and returns the first menu item with an empty
        // title, or null when there is none; that is how the English menu is told apart.
        ViewGroup items = dashboard.findViewById(R.id.option_list);
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i) instanceof HamburgerMenuItem && ((HamburgerMenuItem) items.getChildAt(i)).getHamburgerDataItem().getTitle().isEmpty())
                return (HamburgerMenuItem) items.getChildAt(i);
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void inChineseTheMenuOffersTheConsultingFormWhichSendsTheFilledForm() throws Exception {
        DashboardActivity dashboard = dashboard("mba@mail.example");
        assertNull(consulting(dashboard));
        UserInfo.getInstance().setLanguage(User.Language.SIMPLIFIED_CHINESE);
        // Pause and resume let the dashboard show the language change; the item may appear only
        // later, hence the wait.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        idleUntil(() -> consulting(dashboard) != null);
        consulting(dashboard).performClick();

        TouchDownActivity form = next(TouchDownActivity.class);
        // The name fields start filled from the signed-up user.
        assertEquals("Ada", ((EditText) form.findViewById(R.id.firstname)).getText().toString());
        assertEquals("Lovelace", ((EditText) form.findViewById(R.id.lastname)).getText().toString());
        type(form, R.id.phone_number, "13800138000");
        type(form, R.id.we_chat_account, "ada_l");
        // A phone number and WeChat account are not enough: submit becomes enabled only once the
        // QQ number is typed too.
        assertFalse(form.findViewById(R.id.submit).isEnabled());
        type(form, R.id.qq_number, "12345678");
        assertTrue(form.findViewById(R.id.submit).isEnabled());
        clickCalling(form, "submit");

        idleUntil(() -> app.getString(R.string.sent_success).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject lead;
        synchronized (backend) {
            // The first message sent to touchdown holds the lead as the first element of its
            // objects array.
            lead = backend.outbox.stream().filter(o -> "touchdown".equals(o.get("to").getAsString())).findFirst().get()
                    .getAsJsonArray("objects").get(0).getAsJsonObject();
        }
        assertEquals("13800138000", lead.get("phone").getAsString());
        assertEquals("ada_l", lead.get("wechat_account").getAsString());
        assertEquals("12345678", lead.get("qq_number").getAsString());
        // The lead's type goes out as the string 1.
        assertEquals("1", lead.get("type").getAsString());

        // The service's QR code shows below the form; a tap saves it to the pictures.
        View qr = all(form.getWindow().getDecorView(), v -> v instanceof ImageView && v.getParent() == form.findViewById(R.id.submit).getParent()).get(0);
        assertSeen(qr);
        click(qr);
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
        // The saved picture must be a non-empty file named touchdown_master_qr.png in the public
        // pictures directory.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "touchdown_master_qr.png").length() > 0);
    }
}
