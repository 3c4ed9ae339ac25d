/*
 * Provides a confirm-and-post button as a composable function object, built from a coroutine
 * scope, view model, journal, completion callback and many shared state holders. Each call draws
 * one button. A tap clears confirmPost and hands everything to post. The state holders are passed
 * by reference, so any change post makes to them is seen by the screen that owns them, including
 * busy, which controls whether the button is enabled.
 */
package com.renvedex.erp.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class InventoryReceiptPostButton(
  private val scope: CoroutineScope,
  private val vm: ErpViewModel,
  private val journal: CheckoutJournal,
  private val done: (JSONObject) -> Unit,
  private val confirmPost: MutableState<Boolean>,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val id: String,
  private val pendingPost: MutableState<JSONObject?>,
  private val payload: MutableState<String>,
  private val lastSaved: MutableState<String>,
  private val pendingSave: MutableState<JSONObject?>,
  private val lineIndex: MutableIntState,
  private val revision: MutableLongState,
  private val savedDraft: MutableState<JSONObject>,
  private val status: MutableState<String>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The same lambda is reused across recompositions as long as scope, vm, journal and done
        // stay the same.
        val onClick = remember(scope, vm, journal, done) {
              {
                // Resets confirmPost before posting starts, so the confirmation state does not
                // stay set while the post runs.
                confirmPost.value = false
                // Passes the same MutableState objects the screen holds, not their current values.
                post(
                  scope,
                  busy,
                  error,
                  id,
                  journal,
                  vm,
                  done,
                  pendingPost,
                  payload,
                  lastSaved,
                  pendingSave,
                  lineIndex,
                  revision,
                  savedDraft,
                  status,
                )
              }
            }
        // Disabled while a post is in flight, so repeated taps do not start parallel posts.
        ErpButton(onClick = onClick, enabled = !busy.value) { Text("Confirm & post") }
    }
}
