/*
 * Shows and edits the user's profile: names, email, cellphone, gender, birthday and newsletter
 * choice are read from Session and sent to the server when saved. onCreate fills the fields from
 * Session and the intent extras, builds the birthday spinners through setDate, and sets listeners
 * that store spinner choices in selectedYear, selectedMonth and selectedDay. Changing the month or
 * year rebuilds the day list through updateDate. The update button saves right away when the
 * cellphone is already validated; otherwise it opens CheckYourCellphoneActivity, and an OK result
 * supplies code and cellphone before savePersonalInfo runs.
 */
package com.caldatra.Activities.AccountOptions.Personalnfo

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.caldatra.Activities.OnBoarding.CheckYourCellphoneActivity
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.LoginResponse
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.UpdateUserInfoParams
import com.caldatra.Network.UpdateUserInfoRequest
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.android.synthetic.main.activity_personal_info.*
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class PersonalInfoActivity : AppCompatActivity() {
    /**
     * Read from the "validationCellphone" extra. When true, the cellphone field is locked and the
     * update button skips the cellphone check; the value is also sent in the update request.
     */
    var validateCellphone = false
    /**
     * Any value above zero locks the email field.
     */
    var emailVerified = 0
    /**
     * 1 means the women checkbox and 2 the men checkbox; it stays 0 when the session holds neither
     * and no box is checked at save time.
     */
    private var genderId = 0
    private var session = Session()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()
    /**
     * Holds the "yyyy-MM-dd" part of the stored birthday, which setDate parses by fixed character
     * positions; empty means no date is known.
     */
    private var birthday = ""
    /**
     * These three starting values are overwritten by setDate before any listener or save reads
     * them.
     */
    private var selectedYear = 1
    private var selectedMonth = 1
    private var selectedDay = 2000
    /**
     * Request code passed to startActivityForResult for the cellphone check.
     */
    private var CHECK_CELLPHONE = 1000
    /**
     * code and cellphone are sent with every update; cellphone starts as the session value and is
     * replaced, together with code, by the check activity's result.
     */
    var code = ""
    var cellphone = ""
    /**
     * Index 0 is a placeholder, so a spinner position equals the month number 1–12; the month
     * listener and setDate rely on this.
     */
    private val monthsName: List<String> = arrayListOf(
        "Mes",
        "Enero",
        "Febrero",
        "Marzo",
        "Abril",
        "Mayo",
        "Junio",
        "Julio",
        "Agosto",
        "Septiembre",
        "Octubre",
        "Noviembre",
        "Diciembre"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_info)

        session.init(this)
        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "Account_personalInfo")

        tiUserEmail?.setText(session.getEmail().toString())
        tiUserCellphone?.setText(session.getCellphone().toString())
        cellphone = session.getCellphone().toString()

        val extras = intent.extras
        validateCellphone = extras?.getBoolean("validationCellphone") ?: false
        emailVerified = extras?.getInt("emailVerified") ?: 0

        if(validateCellphone){
            tiUserCellphone?.isEnabled = false
        }

        if(emailVerified > 0) {
            tiUserEmail?.isEnabled = false
        }
        // Keeps the first 10 characters, the date part. A null or shorter stored value throws
        // here, the error is only logged, and birthday stays empty so setDate falls back to zeros.
        try {
            birthday = session.getbirthday()!!.substring(
                0,
                10
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setToolbar()

        // Must run after birthday has been read above, since setDate parses it.
        setDate()

        tiUserName?.setText(session.getName())
        tiUserFirstLastName?.setText(session.getFirstLastName())
        tiUserSecondLastName?.setText(session.getSecondLastName())

        if (session.getNewsletter()) cbAceptNewsletter.isChecked = true

        // Only ids 1 and 2 check a box; any other id leaves both boxes unchecked and genderId at
        // 0.
        if (session.getGenderId() == 1) {
            genderId = 1
            cbGenderWomen.isChecked = true
            cbGenderMen.isChecked = false
        } else if (session.getGenderId() == 2) {
            genderId = 2
            cbGenderWomen.isChecked = false
            cbGenderMen.isChecked = true
        }

        // The two checkboxes act as an exclusive pair; clicks only change check states, and
        // genderId is read from them at save time.
        cbGenderMen?.setOnClickListener {
            cbGenderWomen?.isChecked = false
            cbGenderMen?.isChecked = true
        }

        cbGenderWomen?.setOnClickListener {
            cbGenderWomen?.isChecked = true
            cbGenderMen?.isChecked = false
        }


        // The save coroutine runs on the main thread, so it can touch views after the network call
        // resumes.
        btnUpdateInfo?.setOnClickListener{
                if(validateCellphone){
                    GlobalScope.launch(Dispatchers.Main) {
                        savePersonalInfo()
                    }
                }else{
                    val intent = Intent(this, CheckYourCellphoneActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    }
                    startActivityForResult(intent,CHECK_CELLPHONE)
                }


        }


        btnClose.setOnClickListener { finish() }

        // Choosing a day does not rebuild any list, because the number of days depends only on
        // month and year.
        tiBirthdayDay.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The "Día" placeholder from setDate is not a number and is ignored.
                if (parent.selectedItem.toString().toIntOrNull() != null) {
                    selectedDay = parent.selectedItem.toString().toInt()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        tiBirthdayMonth.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the "Mes" placeholder and is ignored, so selectedMonth keeps its
                // last value; picking "Marzo" at position 3 sets it to 3.
                if (position > 0) {
                    selectedMonth = position
                    updateDate()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        tiBirthdayYear.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the "Año" placeholder; every other item is a year string parsed
                // directly.
                if (position > 0) {
                    selectedYear = parent.selectedItem.toString().toInt()
                    updateDate()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * Parses birthday by fixed offsets: "1995-03-07" gives year 1995, month 3 and day 7, since
     * substring(8) is "07". It then builds the year list from 1900 to the current year, the month
     * list, and a day list sized to that month, each with a placeholder at position 0.
     */
    private fun setDate() {
        val calendar: Calendar = Calendar.getInstance()
        val year: Int = calendar[Calendar.YEAR]

        if(birthday.isEmpty()){
            selectedYear = 0
            selectedMonth = 0
            selectedDay = 0
        }else{
            selectedYear = birthday.substring(0, 4).toInt()
            selectedMonth = birthday.substring(5, 7).toInt()
            selectedDay = birthday.substring(8).toInt()
        }
        // GregorianCalendar months are zero-based; day 1 keeps the date inside the selected month
        val gCal = GregorianCalendar(selectedYear, selectedMonth - 1, 1)

        val daysInSelectedMonth = gCal.getActualMaximum(Calendar.DAY_OF_MONTH)

        val yearsAvailable = arrayListOf<String>()
        yearsAvailable.add("Año")
        for (i in 1900..year) {
            yearsAvailable.add(i.toString())
        }

        val selectedYearAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            yearsAvailable
        )

        tiBirthdayYear.adapter = selectedYearAdapter

        // Year items start after the placeholder, so 1995 sits at position 1995 − 1900 + 1 = 96.
        if(selectedYear == 0 ) tiBirthdayYear.setSelection(0) else tiBirthdayYear.setSelection(selectedYearAdapter.getPosition(selectedYear.toString()))

        val monthsAvailableAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            monthsName
        )

        monthsAvailableAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item)
        tiBirthdayMonth.adapter = monthsAvailableAdapter

        if(selectedMonth == 0 ) tiBirthdayYear.setSelection(0) else tiBirthdayMonth.setSelection(selectedMonth)

        val daysAvailable = arrayListOf<String>()
        // The "Día" placeholder at position 0 makes each position equal to its day number.
        daysAvailable.add("Día")
        for (i in 1..daysInSelectedMonth) {
            daysAvailable.add(i.toString())
        }

        val selectedDayAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            daysAvailable
        )

        tiBirthdayDay.adapter = selectedDayAdapter
        if(selectedDay == 0 ) tiBirthdayYear.setSelection(0) else tiBirthdayDay.setSelection(selectedDayAdapter.getPosition(selectedDay.toString()))
    }

    /**
     * Rebuilds the day list for the current month and year, this time without a placeholder. A day
     * beyond the new month's length is reset to 1: day 31 becomes 1 when February 2021 (28 days)
     * is selected.
     */
    private fun updateDate() {
        // GregorianCalendar months are zero-based; day 1 keeps the date inside the selected month
        val gCal = GregorianCalendar(selectedYear, selectedMonth - 1, 1)

        val daysInSelectedMonth = gCal.getActualMaximum(Calendar.DAY_OF_MONTH)

        if(selectedDay > daysInSelectedMonth) selectedDay = 1

        val daysAvailable = arrayListOf<String>()
        for (i in 1..daysInSelectedMonth) {
            daysAvailable.add(i.toString())
        }

        val selectedDayAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            daysAvailable
        )

        tiBirthdayDay.adapter = selectedDayAdapter
        // getPosition finds the day string itself, so the lack of a placeholder here does not
        // shift the selection.
        tiBirthdayDay.setSelection(
            selectedDayAdapter.getPosition(selectedDay.toString())
        )
    }

    /**
     * Validates the date and names, sends the update, and on success copies the server's reply
     * into Session before closing the screen.
     */
    suspend fun savePersonalInfo() {
        try {
            // Zeros come from setDate's empty-birthday branch when no spinner choice has replaced
            // them.
            if (selectedDay == 0 || selectedYear == 0 || selectedMonth == 0) {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    "Ingresa una fecha de nacimiento válida.",
                    Snackbar.LENGTH_SHORT
                ).show()
                return
            }

            val newsletter = cbAceptNewsletter.isChecked
            // Only the month is padded, so year 1995, month 3 and day 7 produce "1995-03-7".
            val month = if (selectedMonth < 10) "0$selectedMonth" else "$selectedMonth"

            // If neither box is checked, genderId keeps its value from onCreate.
            if (cbGenderWomen.isChecked) genderId = 1
            if (cbGenderMen.isChecked) genderId = 2

            birthday = "$selectedYear-$month-$selectedDay"

            val name = tiUserName?.text.toString().trim()
            val firstLastName = tiUserFirstLastName?.text.toString().trim()
            val secondLastName = tiUserSecondLastName?.text.toString().trim()

            // Returns with no message when the name or first last name is blank; the second last
            // name may be empty.
            if (name.isEmpty() || firstLastName.isEmpty()) return

            var userData = UpdateUserInfoParams(
                name = name,
                firstLastName = firstLastName,
                secondLastName = secondLastName,
                birthday = birthday,
                genderId = genderId,
                newsletter = newsletter,
                validateCellphone = validateCellphone,
                cellphone = cellphone,
                code = code,
            )

            val response: Deferred<LoginResponse> =
                RetrofitClient.buildService(AdminServices::class.java, this).updatePersonalInfo(
                    UpdateUserInfoRequest(userData)
                )

            val responseCall = response.await()

            // Session takes the names, gender and birthday from the server reply rather than from
            // the form; newsletter comes from the checkbox. A null reply or a null genderId throws
            // and ends in the generic error message.
            session.setName(responseCall!!.name)
            session.setFirstLastName(responseCall.firstLastName)
            session.setSecondLastName(responseCall.secondLastName)
            session.setGenderId(responseCall.genderId!!.toInt())
            session.setBirthday(responseCall.birthday.toString().substring(0, 10))
            session.setNewsletter(newsletter)
            Snackbar.make(
                findViewById(android.R.id.content),
                this.getString(R.string.personaInfoChanged),
                Snackbar.LENGTH_SHORT
            ).show()

            // The two-second delay lets the snackbar be seen before the screen returns RESULT_OK
            // and closes.
            Handler().postDelayed(
                {
                    setResult(RESULT_OK, Intent())
                    finish()
                },
                2000
            )

        } catch (e: HttpException) {
            // Expects an error body shaped like {"error": {"message": "..."}} and shows that
            // message.
            // Any other body shows the generic error message.
            try {
                // A missing error body throws here; the "error" value is turned into a string and
                // parsed again to reach its "message" field.
                val errorJsonString = e.response()?.errorBody()!!.string()
                val errorJsonObject = JSONObject(errorJsonString)
                val errorJsonObjectBody = errorJsonObject["error"].toString()
                val errorJsonObjectBodyMessage = JSONObject(errorJsonObjectBody)
                Snackbar.make(
                    findViewById(android.R.id.content),
                    errorJsonObjectBodyMessage.getString("message"),
                    Snackbar.LENGTH_SHORT
                ).show()
            } catch (ex: Exception) {
                ex.printStackTrace()
                Snackbar.make(
                    findViewById(android.R.id.content),
                    this.getString(R.string.unexpected_error),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Snackbar.make(
                findViewById(android.R.id.content),
                this.getString(R.string.unexpected_error),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The back arrow shown here is handled by the android.R.id.home branch in
     * onOptionsItemSelected.
     */
    private fun setToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
            supportActionBar?.title = "Información personal"
        }
    }

    /**
     * Back and the toolbar arrow both close the screen without saving.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Any OK result takes the "code" and "cellphone" extras, with missing extras becoming empty
     * strings, and then saves; any other result saves nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == RESULT_OK){
            code = data?.getStringExtra("code") ?: ""
            cellphone = data?.getStringExtra("cellphone") ?: ""
            GlobalScope.launch(Dispatchers.Main) {
                savePersonalInfo()
            }
        }
    }
}
