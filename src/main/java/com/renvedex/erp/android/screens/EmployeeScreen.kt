/*
 * Renders the employee module and the two request forms it opens. A tab row chooses which
 * endpoints and dashboard sections appear, and a month field plus an optional employee picker feed
 * refresh, which fetches one dashboard JSON object for that employee and month. Tab, employee,
 * month, dashboard, error and busy live in remembered state inside EmployeeScreen. ActionSheet and
 * both request dialogs finish the same way: they clear their own flag, call refresh and, when the
 * reply is a JSON object, open it in the details dialog. The submit functions check the form
 * strings first and post only when every check passes, setting busy for the length of the call.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErpButton
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Panel
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * back is called by the arrow button, and vm supplies both the identity and every api call made on
 * this screen.
 */
@Composable fun EmployeeScreen(title:String,vm:ErpViewModel,back:()->Unit){
 // With no identity, perms is empty and id stays null, so refresh skips the own-profile lookup.
 val ctx=LocalContext.current;val scope=rememberCoroutineScope();val id=vm.identity;val perms=id?.permissions.orEmpty()
 // can gates the picker button and dialog; when true it also suppresses the missing-profile
 // message in refresh.
 val can=canSelectEmployeeProfile(perms)
 val empTabs=listOf("My Dashboard","Attendance & Overtime","Leave Requests","Salary Advances & EMI","Monthly Payroll")
 // Keyed by title, so a new title resets the tab. "Employees" opens My Dashboard; any other title
 // is used as the tab name as given. For example, "Employee Settings" is not in empTabs, so the
 // tab row highlights index 0 while the content still follows tab.value.
 val tab=remember(title){mutableStateOf(if(title=="Employees")"My Dashboard" else title)}
 // month is free text in year-month form; nothing is fetched until refresh parses it.
 val employee=remember{mutableStateOf<JSONObject?>(null)};val month=remember{mutableStateOf(YearMonth.now().toString())}
 val dashboard=remember{mutableStateOf<JSONObject?>(null)};val error=remember{mutableStateOf<String?>(null)};val busy=remember{mutableStateOf(false)}
 // Setting action to a non-null endpoint opens ActionSheet, and payload is the JSON that becomes
 // its request body.
 val pick=remember{mutableStateOf(false)};val action=remember{mutableStateOf<Endpoint?>(null)};val payload=remember{mutableStateOf<JSONObject?>(null)}
 val detail=remember{mutableStateOf<JSONObject?>(null)}
 val leaveRequest=remember{mutableStateOf(false)}
 val advanceRequest=remember{mutableStateOf(false)}
 // Holds the latest load so each new refresh can cancel the previous one before it writes state.
 val refreshJob=remember{mutableStateOf<Job?>(null)}
 // perms comes from id, so keying on id and tab rebuilds the endpoint list whenever either
 // changes.
 val endpoints=remember(tab.value,id){ScreenCatalog(ctx).endpoints(tab.value,perms)}
 // Cancels any running load, resolves the own employee profile if needed and loads the month's dashboard.
 fun refresh(){
  // Cancelling first means only the newest load, for example after a month change, writes
  // dashboard and error.
  refreshJob.value?.cancel()
  refreshJob.value=scope.launch{
   // Clearing dashboard first hides the previous month's sections while the progress bar shows.
   busy.value=true;error.value=null;dashboard.value=null
   // CancellationException is rethrown, so a cancelled load ends without writing its message into
   // error; finally still clears busy.
   try{
    // A malformed month throws here, before any request, and the parse message is shown as the
    // error.
    YearMonth.parse(month.value)
    // The employee list is fetched only while no employee is held, so it runs once per identity or
    // reset. findOwnEmployee then matches the records against the login's userId.
    if(employee.value==null&&id!=null)employee.value=findOwnEmployee(records(vm.api("/api/v1/employees")),id.userId)
    // An employee whose id is blank is treated the same as having no employee.
    val employeeId=employee.value?.let{customerText(it,"id")}?.takeIf(String::isNotBlank)
    // Users who can pick get no message and just see the empty panel; everyone else is told no
    // profile is linked. The finally block still clears busy.
    if(employeeId==null){if(!can)error.value="No employee profile is linked to your login in this store.";return@launch}
    // Both values are encoded before going into the path and query. A reply that is not a
    // JSONObject fails the cast and its message lands in error.
    dashboard.value=vm.api("/api/v1/employees/${encode(employeeId)}/dashboard?month=${encode(month.value)}") as JSONObject
   }catch(cancellation:CancellationException){throw cancellation}catch(failure:Exception){error.value=failure.message}
   finally{busy.value=false}
  }
 }
 // Runs on first composition and on every identity change. It closes the picker and forgets the
 // employee and dashboard so the new login's profile is looked up again.
 LaunchedEffect(id){pick.value=false;employee.value=null;dashboard.value=null;refresh()}
 Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(12.dp)){
  Row(verticalAlignment=Alignment.CenterVertically){IconButton(onClick=back){Text("←")}; Text("Employee Management",Modifier.weight(1f),fontWeight=FontWeight.Bold,style=MaterialTheme.typography.titleLarge); IconButton(onClick=::refresh){Text("↻")}}
  // indexOf returns -1 for a tab outside empTabs; coerceAtLeast keeps the index valid.
  ScrollableTabRow(selectedTabIndex=empTabs.indexOf(tab.value).coerceAtLeast(0),edgePadding=0.dp){empTabs.forEach{t->Tab(selected=tab.value==t,onClick={tab.value=t},text={EmployeeTabLabel(t)})}}
  // The two attendance-based tabs render their own content, so only the other tabs get the module
  // header.
  if(tab.value !in listOf("My Dashboard","Attendance & Overtime"))EmployeeModuleHeader(tab.value)
  if(can)ErpButton({pick.value=true},Modifier.fillMaxWidth()){EmployeeSelectLabel(employee)}
  // Typing only edits the month text; Load or ↻ is needed to fetch it.
  Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){OutlinedTextField(month.value,{month.value=it},Modifier.weight(1f),label={Text("Month")},singleLine=true);ErpButton(::refresh){Text("Load")}}
  // The empty Panel shows only when the screen is idle with neither data nor an error, such as a
  // picker user before choosing anyone.
  ErrorNotice(error.value);if(busy.value)LinearProgressIndicator(Modifier.fillMaxWidth()) ; if(!busy.value&&dashboard.value==null&&error.value==null)Panel{ }
  // Sets which endpoint methods appear as top-level buttons on each tab. Tabs listed in the first
  // branch show none here; their actions come from rows or from dedicated dialogs. Attendance shows
  // the clock buttons; Monthly Payroll shows Prepare payroll.
  val dashboardActions=when(tab.value){"Salary Advances & EMI","My Dashboard"->emptySet();"Monthly Payroll"->setOf("prepare");"Attendance & Overtime"->setOf("clock");"Employees"->setOf("save");"Employee Settings"->setOf("policy");else->setOf("request")}
  // Shown on the advances tab whatever endpoints are listed; the request goes through the advance
  // dialog, not ActionSheet.
  if(tab.value=="Salary Advances & EMI")ErpButton({advanceRequest.value=true}){Text("Request advance")}
  // For each matching endpoint, a Leave Requests "request" method opens the leave dialog instead
  // of ActionSheet. "clock" expands into four buttons that each preset payload to {"action":
  // code}. Other methods get one button: policy and prepare send the selected employee, and the
  // rest send a null payload.
  endpoints.filter{e->e.source.optString("method") in dashboardActions}.forEach{e->val method=e.source.optString("method");if(tab.value=="Leave Requests"&&method=="request")ErpButton({leaveRequest.value=true}){Text("Apply for leave")}else if(method=="clock")Row(Modifier.horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){listOf("IN" to "Clock in","OUT" to "Clock out","BREAK_START" to "Start break","BREAK_END" to "End break").forEach{(code,name)->OutlinedButton({action.value=e;payload.value=JSONObject().put("action",code)},Modifier.height(40.dp),colors=ButtonDefaults.outlinedButtonColors(contentColor=MaterialTheme.colorScheme.primary)){Text(name,maxLines=1)}}}else ErpButton({action.value=e;payload.value=if(method=="policy"||method=="prepare")employee.value else null}){Text(when(method){"save"->"Add employee";"policy"->"Salary policy";"prepare"->"Prepare payroll";else->"New request"})}}
  // The dashboard-style tabs hand the whole board to EmployeeAttendanceContent, which receives
  // refresh so it can reload.
  dashboard.value?.let{board->
   if(tab.value=="My Dashboard"||tab.value=="Attendance & Overtime")EmployeeAttendanceContent(tab.value,board,vm,::refresh)
   else{
    // Names the board keys rendered for each tab; the else list covers any tab name not matched.
    val sections=when(tab.value){"Leave Requests"->listOf("requests");"Attendance & Overtime"->listOf("attendance","days","requests");"Salary Advances & EMI"->listOf("advances","requests");"Monthly Payroll"->listOf("payroll");"Employees"->listOf("employee");"Employee Settings"->listOf("policies");else->listOf("employee","attendance","requests","payroll")}
    // Each section prints its heading. An array becomes cards, an object becomes one
    // RecordDetails, and a missing key leaves only the heading.
    sections.forEach{section->
     Text(human(section),fontWeight=FontWeight.Bold);board.optJSONArray(section)?.objects()?.let{rows->
      val visibleRows=rows.filter{row->if(section=="requests")when(tab.value){"Leave Requests"->row.optString("kind").startsWith("LEAVE");"Attendance & Overtime"->row.optString("kind") in listOf("OT","CORRECTION");"Salary Advances & EMI"->row.optString("kind")=="ADVANCE";else->true}else true}
      // Tapping a card opens it in details and also stores it as payload. Row buttons come from
      // endpoints whose method suits the section: decision or advance for requests, and payroll,
      // approve, pay or slip for payroll. Each sends its own row.
      if(visibleRows.isEmpty())Text("No records for this month.");visibleRows.forEach{row->RecordCard(row){detail.value=row;payload.value=row};val rowActions=when(section){"requests"->setOf("decision","advance");"payroll"->setOf("payroll","approve","pay","slip");else->emptySet()};Row(Modifier.horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top){endpoints.filter{e->e.source.optString("method") in rowActions}.forEach{e->ErpButton({action.value=e;payload.value=row}){Text(e.label)}}}}}?:board.optJSONObject(section)?.let{RecordDetails(it){detail.value=it}}
    }
   }
  }
  // A picked employee replaces the current one and reloads at once for the same month.
  if(pick.value&&can)ReferencePicker("Select employee","/api/v1/employees",vm,{pick.value=false},nested=true){picked->employee.value=picked;pick.value=false;refresh()}
  // A successful leave request closes the dialog, reloads and shows the reply in details.
  if(leaveRequest.value)EmployeeLeaveRequestDialog(vm,{leaveRequest.value=false},{response->leaveRequest.value=false;refresh();(response as? JSONObject)?.let{detail.value=it}})
  if(advanceRequest.value)EmployeeAdvanceRequestDialog(vm,{advanceRequest.value=false},{response->advanceRequest.value=false;refresh();(response as? JSONObject)?.let{detail.value=it}})
  // The body is a copy made by reparsing the text, so adding an id never changes the row held in
  // the dashboard. A payload without "id" gets the selected employee's id, so {"action":"IN"}
  // becomes {"action":"IN","id":…}. A null payload stays null.
  action.value?.let{e->
   val body=payload.value?.let{source->JSONObject(source.toString()).also{p->if(!p.has("id"))employee.value?.let{p.put("id",it.optString("id"))}}}
   // Dismissing only clears action. Completing also reloads and shows any object reply.
   ActionSheet(e,vm,body,null,{action.value=null},{response->action.value=null;refresh();(response as? JSONObject)?.let{detail.value=it}})}
  // Clicking a nested object inside RecordDetails replaces the shown record with that object.
  detail.value?.let{row->AlertDialog(onDismissRequest={detail.value=null},confirmButton={ErpButton({detail.value=null}){Text("Close")}},title={Text("Details")},text={Column(Modifier.heightIn(max=450.dp).verticalScroll(rememberScrollState())){RecordDetails(row){detail.value=it}}})}
 }
}

// Validates the advance form and posts the request; validation problems go to the error state.
internal fun submitAdvanceRequest(
    scope: CoroutineScope,
    amount: MutableState<String>,
    emi: MutableState<String>,
    startMonth: MutableState<String>,
    error: MutableState<String?>,
    reason: MutableState<String>,
    done: (Any?) -> Unit,
    vm: ErpViewModel,
    today: String,
    busy: MutableState<Boolean>
) {
    // Trimmed text that is not a number becomes null and fails the first check.
    val advance = amount.value.trim().toBigDecimalOrNull()
    val monthlyEmi = emi.value.trim().toBigDecimalOrNull()
    val start = runCatching { YearMonth.parse(startMonth.value) }.getOrNull()
    error.value = when {
        // Checks run top to bottom and the first failure's message wins. For example, an amount of
        // 5000 with an EMI of 6000 fails the EMI check.
        advance == null || advance.signum() <= 0 -> "Enter a positive advance amount."
        monthlyEmi == null || monthlyEmi.signum() <= 0 || monthlyEmi > advance -> "Enter a positive monthly EMI not greater than the advance."
        start == null -> "Use YYYY-MM for first deduction month."
        reason.value.trim().isBlank() -> "Enter a reason for the advance."
        else -> {
            // Only this branch posts. Its return has type Nothing, so the assignment to error
            // never runs on success, and error is left to the coroutine.
            scope.launch {
                busy.value = true
                error.value = null
                try {
                    // The raw api reply goes straight to done. The request's from and to dates are
                    // both set to today.
                    done(
                        vm.api(
                            "/api/v1/employees/requests",
                            "POST",
                            JSONObject().put("kind", "ADVANCE").put("quantity", advance).put("emi", monthlyEmi)
                                .put("start_month", start.toString()).put("reason", reason.value.trim())
                                .put("from_date", today).put("to_date", today)
                        )
                    )
                } catch (failure: Exception) {
                    // Falls back to a fixed text when the exception has no message.
                    error.value = failure.message ?: "Unable to submit advance request."
                } finally {
                    // Clearing busy here lets the dialog be dismissed again.
                    busy.value = false
                }
            }
            return
        }
    }
}

@Composable
private fun EmployeeAdvanceRequestDialog(vm:ErpViewModel,close:()->Unit,done:(Any?)->Unit){
 // today is captured once when the dialog opens and reused for every submit.
 val scope=rememberCoroutineScope();val today=remember{LocalDate.now().toString()};val amount=remember{mutableStateOf("")};val emi=remember{mutableStateOf("")}
 val startMonth=remember{mutableStateOf(YearMonth.now().toString())};val reason=remember{mutableStateOf("")};val error=remember{mutableStateOf<String?>(null)};val busy=remember{mutableStateOf(false)}
 // Outside taps and back presses are ignored while a post is running; the surface takes 94% of the
 // width.
 Dialog({if(!busy.value)close()},DialogProperties(usePlatformDefaultWidth=false)){Surface(shape=MaterialTheme.shapes.extraLarge,color=MaterialTheme.colorScheme.surface,modifier=Modifier.fillMaxWidth(.94f)){EmployeeAdvanceRequestDialogContent(close,busy,amount,emi,startMonth,reason,error,scope,done,vm,today)}}
}

// Validates the leave form and posts the request; validation problems go to the error state.
internal fun submitLeaveRequest(
    scope: CoroutineScope,
    from: MutableState<String>,
    to: MutableState<String>,
    error: MutableState<String?>,
    reason: MutableState<String>,
    done: (Any?) -> Unit,
    vm: ErpViewModel,
    busy: MutableState<Boolean>,
    leaveType: MutableState<String>,
    duration: MutableState<String>
) {
    // Both dates must be ISO dates; any parse failure becomes null.
    val start = runCatching { LocalDate.parse(from.value) }.getOrNull()
    val end = runCatching { LocalDate.parse(to.value) }.getOrNull()
    error.value = when {
        start == null || end == null -> "Use dates in YYYY-MM-DD format."
        // isBefore is strict, so a single-day leave with equal dates passes.
        end.isBefore(start) -> "To date cannot be before From date."
        reason.value.trim().isBlank() -> "Enter a reason for leave."
        else -> {
            scope.launch {
                busy.value = true
                error.value = null
                try {
                    done(
                        vm.api(
                            "/api/v1/employees/requests",
                            "POST",
                            JSONObject().put("kind", if (leaveType.value == "Paid leave") "LEAVE_PAID" else "LEAVE_UNPAID")
                                .put("reason", reason.value.trim()).put("from_date", from.value)
                                .put("to_date", to.value).put("half_day", duration.value == "Half day")
                        )
                    )
                } catch (failure: Exception) {
                    error.value = failure.message ?: "Unable to submit leave request."
                } finally {
                    busy.value = false
                }
            }
            // As with advances, returning here skips the error assignment while the post runs.
            return
        }
    }
}

@Composable
private fun EmployeeLeaveRequestDialog(vm:ErpViewModel,close:()->Unit,done:(Any?)->Unit){
 // today seeds both From and To, so the form opens as a one-day, full-day paid leave.
 val scope=rememberCoroutineScope();val today=remember{LocalDate.now().toString()};val type=remember{mutableStateOf("Paid leave")};val typeMenu=remember{mutableStateOf(false)}
 val from=remember{mutableStateOf(today)};val to=remember{mutableStateOf(today)};val duration=remember{mutableStateOf("Full day(s)")};val durationMenu=remember{mutableStateOf(false)}
 val reason=remember{mutableStateOf("")};val error=remember{mutableStateOf<String?>(null)};val busy=remember{mutableStateOf(false)}
 // Same dismissal rule as the advance dialog: no closing while busy.
 Dialog({if(!busy.value)close()},DialogProperties(usePlatformDefaultWidth=false)){Surface(shape=MaterialTheme.shapes.extraLarge,color=MaterialTheme.colorScheme.surface,modifier=Modifier.fillMaxWidth(.94f)){EmployeeLeaveRequestDialogContent(close,busy,typeMenu,type,from,to,durationMenu,duration,reason,error,scope,done,vm)}}
}
@Composable
private fun EmployeeModuleHeader(tab:String){
 // Each tab maps to an uppercase label and a one-line description; unknown tabs get the generic
 // pair.
 val copy=when(tab){"Leave Requests"->"LEAVE MANAGEMENT" to "Apply, review and decide paid or unpaid leave with a complete history.";"Attendance & Overtime"->"WORKING TIME" to "Clock activity, attendance corrections and overtime requests.";"Salary Advances & EMI"->"EMPLOYEE FINANCE" to "Approved advances, EMI balances and payment references.";"Monthly Payroll"->"PAYROLL" to "Prepare, approve, pay and download salary slips using locked monthly records.";"Employees"->"EMPLOYEE DIRECTORY" to "Profiles, reporting managers and employment records within your permitted store scope.";"My Dashboard"->"MY WORKSPACE" to "Attendance, approved requests and salary activity for the selected month.";else->"EMPLOYEE MANAGEMENT" to "Employee records and workplace actions."}
 Panel{Text(copy.first,color=MaterialTheme.colorScheme.primary,fontWeight=FontWeight.Bold,style=MaterialTheme.typography.labelMedium);Text(copy.second,style=MaterialTheme.typography.bodySmall)}
}

/**
 * Keeps long tab names on one line inside the scrollable row.
 */
@Composable private fun EmployeeTabLabel(tab:String){Text(tab,maxLines=1)}

// The picked employee's name, or the prompt to pick one.
@Composable private fun EmployeeSelectLabel(employee:MutableState<JSONObject?>){Text(employee.value?.let(::recordTitle)?:"Select employee")}
