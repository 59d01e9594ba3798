package androidx.viewpager.widget

import android.content.Context
import android.util.AttributeSet

/** The app's pager of photos. */
class InnersenseViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
