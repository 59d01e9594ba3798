/*
 * Checks two catalog helpers against a main activity that Robolectric builds and sets up. An
 * ErrorHandler whose host's parent supplies the HOME controller must show the exception's message
 * as a toast. An ItemSelectionListener must log an "Analytics" event that names the item_selected
 * event and carries the selected position, and it must still do so when the spinner reports the
 * selection with a null item view.
 */
package app.controllers.catalog

import android.widget.AdapterView
import android.widget.Spinner
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testsupport.AppTest
import java.io.IOException

class CatalogHelpersTest : AppTest() {
    /**
     * One activity is built for each test instance; setup() runs it through create, start and
     * resume, so its controllers exist before any test reads them.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun anErrorIsShownAsItsReportMessageThroughTheParentsController() {
        // The handler reaches the controller only through host.parent, so the fake host needs
        // nothing but that chain.
        val host = object : ErrorHost {
            override val parent = object : ErrorHost.Parent {
                override val controller: ControllerBase = main.controllers.get(CatalogVisualization.HOME)
            }
        }
        // The toast text must equal the exception message exactly, so no prefix or wrapping is
        // added on the way.
        ErrorHandler(host).accept(IOException("Server unreachable"))
        assertEquals("Server unreachable", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSelectedPositionIsTracked() {
        val spinner = Spinner(main)
        ItemSelectionListener(object : SelectionController {
            override fun context() = main
        }).onItemSelected(spinner, spinner, 3, 3)
        // Position 3 must appear in the log message together with the event name.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("item_selected") && it.msg.contains("3") })
    }

    @Test
    fun aSelectionReportedWithoutItsItemViewIsTracked() {
        // as a spinner reports a selection set before its layout
        val listener: AdapterView.OnItemSelectedListener = ItemSelectionListener(object : SelectionController {
            override fun context() = main
        })
        // A null view with position 2: the position must come from the arguments, since there is
        // no view to read it from.
        listener.onItemSelected(Spinner(main), null, 2, 2)
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("item_selected") && it.msg.contains("2") })
    }
}
