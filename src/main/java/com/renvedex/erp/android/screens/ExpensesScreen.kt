/*
 * Shows a filterable, paged list of operating expenses with summary totals, and opens dialogs to
 * add, edit, post or reverse them. ExpensesScreen holds the filter, page and reload state, and one
 * effect refetches whenever any of them changes. Rows, the editor and the reverse dialog report
 * their changes only through callbacks that clear the dialog and bump the reload counter. Each
 * action button is shown only when the user has the matching permission.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.android.R
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

private val expensesApi = "/api/v1/expenses"
/**
 * Each category code is paired with its display label from human; the same list feeds the editor
 * and, with an empty "All" entry prepended, the list filter.
 */
private val expenseCategories = listOf("RENT_OCCUPANCY","UTILITIES","EMPLOYEE_COST","PAYMENT_CHARGES","LOGISTICS","ADMINISTRATION","MARKETING","REPAIRS_DEPRECIATION","TAXES_LICENSES","MISCELLANEOUS").map { it to human(it) }
private val paymentModes = listOf("CASH","BANK","UPI","CARD","OTHER").map { it to human(it) }
@Composable
fun ExpensesScreen(vm: ErpViewModel, back: () -> Unit) {
    // The range starts on the first of the current month and ends today, so on the 17th it covers
    // days 1 to 17. Page and busy keep their state holders so that ExpensesPagerItem can change
    // them. The reload counter is bumped only to force a refetch with unchanged filters.
    val permissions=vm.identity?.permissions.orEmpty(); var fromDate by remember{mutableStateOf(LocalDate.now().withDayOfMonth(1).toString())}; var toDate by remember{mutableStateOf(LocalDate.now().toString())}; var status by remember{mutableStateOf("")}; var category by remember{mutableStateOf("")}; var query by remember{mutableStateOf("")}; val pageState=remember{mutableIntStateOf(0)};var page by pageState; var data by remember{mutableStateOf<JSONObject?>(null)}; var error by remember{mutableStateOf<String?>(null)}; val busyState=remember{mutableStateOf(true)};var busy by busyState; var reload by remember{mutableIntStateOf(0)}; var editing by remember{mutableStateOf<JSONObject?>(null)}; var reversing by remember{mutableStateOf<JSONObject?>(null)}
    // A change to any key cancels a running fetch and starts a new one. CancellationException is
    // rethrown so that a cancelled fetch never shows as an error. Any other failure, including a
    // response that is not a JSON object and fails the cast, leaves its message in error. The
    // finally block clears busy on every path.
    LaunchedEffect(fromDate,toDate,status,category,query,page,reload){busy=true;error=null;try{val path="/api/v1/expenses?from=${encode(fromDate)}&to=${encode(toDate)}&status=$status&category=$category&q=${encode(query)}&page=$page&size=25";data=vm.api(path)as JSONObject}catch(e:CancellationException){throw e}catch(e:Exception){error=e.message}finally{busy=false}}
    // The new-expense button opens the editor with an empty object. Because that object has no id,
    // the editor shows its "Add" title.
    Column(Modifier.fillMaxSize().padding(horizontal=12.dp)){Row(verticalAlignment=Alignment.CenterVertically){IconButton(back){backIcon()};Text("Operating Expenses",modifier=Modifier.weight(1f),style=MaterialTheme.typography.titleLarge);IconButton({reload++},enabled=!busy){refreshIcon()}};if("EXPENSE_CREATE" in permissions)ErpButton({editing=JSONObject()},Modifier.fillMaxWidth(),!busy){newExpenseLabel()}
        // Each filter change resets page to 0, so a smaller result set cannot leave the user on a
        // page past its end. An empty status or category means no filter.
        Entry("From",fromDate,{fromDate=it;page=0},enabled=!busy);Entry("To",toDate,{toDate=it;page=0},enabled=!busy);CustomerChoice("Status",status,listOf("" to "All statuses","DRAFT" to "Drafts","POSTED" to "Posted","REVERSED" to "Reversed"),!busy,{status=it;page=0});CustomerChoice("Category",category,listOf("" to "All categories")+expenseCategories,!busy,{category=it;page=0});Entry("Search code, payee or reference",query,{query=it;page=0},enabled=!busy);Spacer(Modifier.height(10.dp))
        // The summary appears only once a response exists and keeps the previous values during a
        // refetch. optLong reads 0 for any missing count.
        data?.let{d->Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){ExpenseMetric("Posted expenses",money(d.opt("postedTotal")),Modifier.weight(1f).height(88.dp));ExpenseMetric("Posted records",d.optLong("postedCount").toString(),Modifier.weight(1f).height(88.dp));ExpenseMetric("Drafts",d.optLong("draftCount").toString(),Modifier.weight(1f).height(88.dp));ExpenseMetric("Reversed",d.optLong("reversedCount").toString(),Modifier.weight(1f).height(88.dp))}}
        // The empty-state text shows only after a finished load with no error, so a failed load is
        // not reported as an empty list. Rows are keyed by their "id", and getString throws for a
        // row without one.
        ErrorNotice(error);if(busy)LinearProgressIndicator(Modifier.fillMaxWidth());LazyColumn(Modifier.weight(1f),contentPadding=PaddingValues(vertical=10.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){val rows=records(data);if(!busy&&error==null&&rows.isEmpty())item{noExpensesText()};items(rows,key={it.getString("id")}){row->ExpenseRow(vm,row,permissions,{reload++},{reversing=it},{editing=it})};data?.let{d->item{ExpensesPagerItem(d,pageState,busyState)(this)}}}}
    // Cancelling and succeeding both close the dialog and reload, so the list refetches even when
    // the dialog is dismissed unchanged.
    editing?.let{e->ExpenseEditor(vm,e,onDismiss={editing=null;reload++},onSaved={editing=null;reload++})}; reversing?.let{e->ExpenseReverse(vm,e,onDismiss={reversing=null;reload++},onDone={reversing=null;reload++})}
}
/**
 * Shows one labelled summary figure in a panel of the height given by the caller.
 */
@Composable
private fun ExpenseMetric(label:String,value:String,modifier:Modifier){Panel(modifier){Text(label,style=MaterialTheme.typography.bodySmall);Text(value,fontWeight=FontWeight.Bold,style=MaterialTheme.typography.titleMedium)}}
/**
 * The buttons depend on status and permission. A DRAFT row offers Edit with EXPENSE_UPDATE and
 * Post with EXPENSE_POST. A POSTED row offers Reverse with EXPENSE_REVERSE, and any other status
 * shows no actions. Posting runs postExpense in this row's scope and passes onChanged, which the
 * screen wires to a reload. A blank payee is shown as a dash.
 */
@Composable
internal fun ExpenseRow(vm:ErpViewModel,row:JSONObject,permissions:Set<String>,onChanged:()->Unit,onReverse:(JSONObject)->Unit,onEdit:(JSONObject)->Unit){val scope=rememberCoroutineScope();Panel{Text(row.customerText("businessDate"),fontWeight=FontWeight.Bold);Text(row.customerText("code"),style=MaterialTheme.typography.bodySmall);CustomerValue("Category",human(row.customerText("category")));CustomerValue("Description",row.customerText("description"));CustomerValue("Payee",row.customerText("payee").ifBlank{"—"});CustomerValue("Payment",row.customerText("paymentMode"));CustomerValue("Amount",money(row.opt("amount")));Text(human(row.customerText("status")),style=MaterialTheme.typography.labelMedium);Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){if(row.customerText("status")=="DRAFT"&&"EXPENSE_UPDATE" in permissions)OutlinedButton({onEdit(row)}){editLabel()};if(row.customerText("status")=="DRAFT"&&"EXPENSE_POST" in permissions)OutlinedButton({scope.launch{postExpense(vm,row,onChanged)}}){postLabel()};if(row.customerText("status")=="POSTED"&&"EXPENSE_REVERSE" in permissions)OutlinedButton({onReverse(row)}){reverseLabel()}}}}
/**
 * Fields are seeded once from the expense, since remember has no keys. Blank values fall back to
 * today, RENT_OCCUPANCY, CASH, a tax of "0" and inclusive true. Amounts stay as text here. The
 * state holders are handed to ExpenseEditorContent, whose returned action is invoked at once to
 * build the confirm part of the modal. The title depends on whether the expense already has an id.
 * Every input is disabled while busy so values cannot change during a save.
 */
@Composable
private fun ExpenseEditor(model:ErpViewModel,expense:JSONObject,onDismiss:()->Unit,onSaved:()->Unit){val date=remember{mutableStateOf(expense.customerText("businessDate").ifBlank{LocalDate.now().toString()})};val category=remember{mutableStateOf(expense.customerText("category").ifBlank{"RENT_OCCUPANCY"})};val description=remember{mutableStateOf(expense.customerText("description"))};val payee=remember{mutableStateOf(expense.customerText("payee"))};val mode=remember{mutableStateOf(expense.customerText("paymentMode").ifBlank{"CASH"})};val reference=remember{mutableStateOf(expense.customerText("referenceNumber"))};val amount=remember{mutableStateOf(expense.customerText("amount"))};val tax=remember{mutableStateOf(expense.customerText("taxAmount").ifBlank{"0"})};val inclusive=remember{mutableStateOf(expense.optBoolean("taxInclusive",true))};val busyState=remember{mutableStateOf(false)};val busy by busyState;val errorState=remember{mutableStateOf<String?>(null)};val error by errorState;val coroutineScope=rememberCoroutineScope();CustomerModal(if(expense.has("id"))"Edit expense" else "Add expense",busy,onDismiss,{ExpenseEditorContent(onDismiss,coroutineScope,expense,model,onSaved,busyState,date,category,description,payee,mode,reference,amount,tax,inclusive,errorState)()}){Entry("Business date",date.value,{date.value=it},enabled=!busy);CustomerChoice("Category",category.value,expenseCategories,!busy,{category.value=it});Entry("Description",description.value,{description.value=it},enabled=!busy);Entry("Payee",payee.value,{payee.value=it},enabled=!busy);CustomerChoice("Payment mode",mode.value,paymentModes,!busy,{mode.value=it});Entry("Reference",reference.value,{reference.value=it},enabled=!busy);Entry("Expense amount",amount.value,{amount.value=it},enabled=!busy);Entry("GST included in amount",tax.value,{tax.value=it},enabled=!busy);CustomerCheck("Amount is GST-inclusive",inclusive.value,!busy,{inclusive.value=it});ErrorNotice(error)}}
/**
 * Follows the same pattern as the editor. The reason, busy and error holders go to
 * ExpenseReverseContent, which builds the confirm part, and the expense's description is shown as
 * a heading above the reason field.
 */
@Composable
private fun ExpenseReverse(model:ErpViewModel,expense:JSONObject,onDismiss:()->Unit,onDone:()->Unit){val reasonState=remember{mutableStateOf("")};var reason by reasonState;val busyState=remember{mutableStateOf(false)};val busy by busyState;val errorState=remember{mutableStateOf<String?>(null)};val error by errorState;val coroutineScope=rememberCoroutineScope();CustomerModal("Reverse expense",busy,onDismiss,{ExpenseReverseContent(onDismiss,coroutineScope,model,expense,onDone,busyState,reasonState,errorState)()}){Text(expense.customerText("description"),fontWeight=FontWeight.Bold);Entry("Reversal reason",reason,{reason=it},enabled=!busy);ErrorNotice(error)}}
@Composable
private fun newExpenseLabel(){Text("New expense")}
@Composable
private fun noExpensesText(){Text("No expenses for these filters.")}
@Composable
private fun editLabel(){Text("Edit")}
@Composable
private fun postLabel(){Text("Post")}
/**
 * This label comes from the string resources, unlike the literal labels above.
 */
@Composable
private fun reverseLabel(){Text(stringResource(R.string.reverse))}
