// The view accessors kotlin-android-extensions generates for layout activity_webinar, kept by hand
// (its compiler plugin is built for the embeddable compiler, which kotlin-maven-plugin does not run).
package kotlinx.android.synthetic.main.activity_webinar

import android.app.Activity
import android.widget.ImageButton
import com.EvmeVan.R
import com.EvmeVan.ui.view.LtgViewPager

val Activity.webinar_pager: LtgViewPager get() = findViewById(R.id.webinar_pager)
val Activity.messageButton: ImageButton get() = findViewById(R.id.messageButton)
