// The view accessors kotlin-android-extensions generates for layout fragment_online_class, kept by hand.
package kotlinx.android.synthetic.main.fragment_online_class

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.EvmeVan.R

val Fragment.title: TextView get() = view!!.findViewById(R.id.title)
val Fragment.courseList: RecyclerView get() = view!!.findViewById(R.id.courseList)
