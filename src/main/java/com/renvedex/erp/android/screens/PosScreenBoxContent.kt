/*
 * Lays out the point-of-sale screen inside a BoxWithConstraints, choosing a two-pane or a one-pane
 * arrangement from the available width. The class owns no state of its own. Every MutableState,
 * the cart JSONArray, the focus manager and the coroutine scope come from the caller, and the same
 * instances go to the heading, search box, product grid and cart composables, so a change written
 * by one pane is read by the others. The browsing flag decides what is shown only in the narrow
 * layout, where the View cart button sets it false to swap the grid for the cart panel. invoke
 * must be called with the scope of a BoxWithConstraints, since it reads that scope's maxWidth.
 */
package com.renvedex.erp.android.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Primary
import com.renvedex.erp.designsystem.retailIvory
import com.renvedex.erp.designsystem.retailLine
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

// POS layout: narrow screens show one pane at a time by toggling a browsing
// flag; wide screens show the product grid and the cart side-by-side with no
// toggling.
class PosScreenBoxContent(
    private val model: ErpViewModel,
    private val findInvoice: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val endpoints: List<Endpoint>,
    private val recall: MutableState<Boolean>,
    private val sessionReady: MutableState<Boolean>,
    private val pending: MutableState<String>,
    private val shiftDialog: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val page: MutableState<Int>,
    private val browsing: MutableState<Boolean>,
    private val context: Context,
    private val error: MutableState<String?>,
    private val cartJson: MutableState<String>,
    private val pointChallenge: MutableState<String>,
    private val challengeToVerify: MutableState<String>,
    private val draftRequest: MutableState<String>,
    private val checkoutRequest: MutableState<String>,
    private val focus: FocusManager,
    private val cart: JSONArray,
    private val category: MutableState<String>,
    private val categories: MutableState<List<JSONObject>>,
    private val loading: MutableState<Boolean>,
    private val products: MutableState<List<JSONObject>>,
    private val quote: MutableState<JSONObject?>,
    private val batchProduct: MutableState<JSONObject?>,
    private val totalPages: MutableState<Int>,
    private val clearConfirm: MutableState<Boolean>,
    private val selectedCustomerId: String,
    private val sendWhatsapp: MutableState<Boolean>,
    private val customer: MutableState<JSONObject?>,
    private val chooseCustomer: MutableState<Boolean>,
    private val pointsLoadFailed: MutableState<Boolean>,
    private val availablePoints: MutableState<String?>,
    private val pointsRetry: MutableIntState,
    private val points: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val restored: Result<*>,
    private val draftId: MutableState<String?>,
    private val showLoyalty: MutableState<Boolean>,
    private val otp: MutableState<String>,
    private val bootstrap: MutableState<JSONObject?>,
    private val showBreakdown: MutableState<Boolean>,
    private val payment: MutableState<Boolean>
) {
    // Takes the BoxWithConstraintsScope as a plain argument rather than as a receiver, so the
    // width check reads boxScope.maxWidth explicitly. It recomposes when that width or any state
    // read here changes, such as browsing.value in the narrow branch.
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Wide: product grid LEFT + cart RIGHT, always both visible (no
        // browse↔cart toggling). Narrow: exactly one pane at a time — grid
        // while browsing, cart otherwise.
        val isWide = boxScope.maxWidth >= 600.dp
        // The comparison is inclusive: a 600dp box is wide and a 599dp box is narrow. Crossing
        // this line swaps layouts, but every state holder lives outside this class, so search
        // text, cart contents and dialog flags carry over to the other layout.
        if (isWide) {
            // The heading, search box and grid share the left column, and the 16dp gap separates
            // that column from the cart surface.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This weight(1f) is the Row weight for the whole left column. The grid's own
                // weight(1f) inside it is a Column weight, so the grid takes the height left after
                // the heading and search box.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The heading and search box are composed with identical arguments in both
                    // layouts, so only what sits beneath them depends on the width.
                    PosScreenHeading(model, findInvoice, busy, endpoints, recall, sessionReady, pending, shiftDialog)
                    PosScreenSearchBox(search, page, browsing, context, error)
                    // The final argument is false here and true in the narrow branch. browsing is
                    // still passed, but the wide layout never reads its value to pick a pane, so
                    // the grid can change it without hiding the cart.
                    PosScreenProductGrid(
                        model,
                        pending,
                        cartJson,
                        pointChallenge,
                        challengeToVerify,
                        draftRequest,
                        checkoutRequest,
                        browsing,
                        focus,
                        cart,
                        category,
                        page,
                        categories,
                        loading,
                        products,
                        busy,
                        quote,
                        batchProduct,
                        totalPages,
                        Modifier.weight(1f),
                        false
                    )
                }
                // The cart pane is capped between 280dp and 350dp and weighted 0.9 against the
                // grid's 1 without filling its share, so on very wide screens the cart stops
                // growing at 350dp.
                Surface(
                    modifier = Modifier.widthIn(min = 280.dp, max = 350.dp).weight(0.9f, fill = false).fillMaxHeight(),
                    shape = RoundedCornerShape(10.dp),
                    color = retailIvory,
                    border = BorderStroke(1.dp, retailLine)
                ) {
                    // The wide cart uses PosScreenCartSection with no modifier of its own, because
                    // the Surface around it sets its size. The narrow branch uses
                    // PosScreenCartPanel with a weight and a trailing true. Both receive the same
                    // shared holders in the same order.
                    PosScreenCartSection(
                        cart,
                        browsing,
                        busy,
                        pending,
                        clearConfirm,
                        model,
                        cartJson,
                        pointChallenge,
                        challengeToVerify,
                        draftRequest,
                        checkoutRequest,
                        quote,
                        selectedCustomerId,
                        sendWhatsapp,
                        customer,
                        chooseCustomer,
                        pointsLoadFailed,
                        availablePoints,
                        pointsRetry,
                        points,
                        coroutineScope,
                        restored,
                        draftId,
                        showLoyalty,
                        otp,
                        error,
                        bootstrap,
                        sessionReady,
                        showBreakdown,
                        payment
                    )
                }
            }
        } else {
            // The narrow layout stacks everything in one full-size column. Whichever pane follows
            // the search box gets weight(1f), so it fills the remaining height.
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                PosScreenHeading(model, findInvoice, busy, endpoints, recall, sessionReady, pending, shiftDialog)
                PosScreenSearchBox(search, page, browsing, context, error)
                // Narrow: one pane at a time. Grid while browsing, with a button
                // back to the cart once it has items; otherwise just the cart.
                if (browsing.value) {
                    // The focus manager is aliased so that one reference serves as the grid
                    // argument and as a key for the remembered click handler below.
                    val manager = focus
                    PosScreenProductGrid(
                        model,
                        pending,
                        cartJson,
                        pointChallenge,
                        challengeToVerify,
                        draftRequest,
                        checkoutRequest,
                        browsing,
                        manager,
                        cart,
                        category,
                        page,
                        categories,
                        loading,
                        products,
                        busy,
                        quote,
                        batchProduct,
                        totalPages,
                        Modifier.weight(1f),
                        true
                    )
                    // The button is composed only when the cart array has at least one entry, and
                    // its label counts the entries, so a cart of 3 reads View cart (3). The click
                    // lambda is remembered against browsing and manager, so recompositions reuse
                    // one instance unless either reference changes. Because the grid above has
                    // weight 1f, the button keeps its natural height at the bottom of the column.
                    if (cart.length() > 0) Primary("View cart (${cart.length()})", enabled = true, onClick = remember(browsing, manager) { {
                        // Setting browsing to false makes the next recomposition take the else
                        // branch, which replaces the grid with the cart panel.
                        browsing.value = false
                        // Clears focus so that whichever field held it, the search box included,
                        // gives it up as the view turns to the cart.
                        manager.clearFocus()
                    } })
                } else {
                    // Shown whenever browsing is false in the narrow layout, with weight(1f) so it
                    // fills the space under the search box. Nothing in this branch sets browsing
                    // back to true. Returning to the grid depends on the panel or the search box,
                    // since both receive the browsing holder.
                    PosScreenCartPanel(
                        cart,
                        browsing,
                        busy,
                        pending,
                        clearConfirm,
                        model,
                        cartJson,
                        pointChallenge,
                        challengeToVerify,
                        draftRequest,
                        checkoutRequest,
                        quote,
                        selectedCustomerId,
                        sendWhatsapp,
                        customer,
                        chooseCustomer,
                        pointsLoadFailed,
                        availablePoints,
                        pointsRetry,
                        points,
                        coroutineScope,
                        restored,
                        draftId,
                        showLoyalty,
                        otp,
                        error,
                        bootstrap,
                        sessionReady,
                        showBreakdown,
                        payment,
                        Modifier.weight(1f),
                        true
                    )
                }
            }
        }
    }
}
