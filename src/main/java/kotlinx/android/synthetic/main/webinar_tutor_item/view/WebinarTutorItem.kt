// The view accessors kotlin-android-extensions generates for layout webinar_tutor_item (on its
// inflated View), kept by hand.
package kotlinx.android.synthetic.main.webinar_tutor_item.view

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.EvmeVan.R
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Each accessor runs findViewById on its receiver every time it is read and caches nothing. The
 * receiver must therefore be the inflated webinar_tutor_item view or a view containing it, and
 * each read searches that tree again for a view of the declared type.
 */
val View.tutorImage: SimpleDraweeView get() = findViewById(R.id.tutorImage)
val View.tutorTitle: TextView get() = findViewById(R.id.tutorTitle)
val View.tutorSubtitle: TextView get() = findViewById(R.id.tutorSubtitle)
val View.webinarLayout: LinearLayout get() = findViewById(R.id.webinarLayout)
val View.webinar_title: TextView get() = findViewById(R.id.webinar_title)
val View.date: TextView get() = findViewById(R.id.date)
val View.enroll: Button get() = findViewById(R.id.enroll)
val View.left_seats: TextView get() = findViewById(R.id.left_seats)
