// The view accessors kotlin-android-extensions generates for layout fragment_free_class, kept by hand.
package kotlinx.android.synthetic.main.fragment_free_class

import android.support.v4.app.Fragment
import android.widget.FrameLayout
import android.widget.TextView
import com.EvmeVan.R
import com.EvmeVan.ui.webinar.view.WebinarLayout

val Fragment.progress_layout: FrameLayout get() = view!!.findViewById(R.id.progress_layout)
val Fragment.webinar_error: TextView get() = view!!.findViewById(R.id.webinar_error)
val Fragment.webinar_layout: WebinarLayout get() = view!!.findViewById(R.id.webinar_layout)
