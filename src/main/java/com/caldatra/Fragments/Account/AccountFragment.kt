/*
 * Builds the account screen. Logged-in users see their profile entries; guests see only CrediVale,
 * Us and a sign-in button. On creation it shows the name and email cached in Session, then, for a
 * logged-in user, starts two coroutines that fetch user info and BluePoints data. Those results
 * update Session, the header, the CalzaPay button and the calzaPay JSON handed to
 * CalzaPayActivity. Each click first calls deactivateButtons, then opens an activity; four of them
 * return through onActivityResult, which picks a follow-up by request code.
 */
package com.caldatra.Fragments.Account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.ixtetec.Activities.AccountOptions.BillingData.BillingDataActivity
import com.ixtetec.Activities.AccountOptions.BluePoints.SaveTicketActivity
import com.ixtetec.Fragments.ReDesign.CategoryExplorer.ProductListFragment
import com.caldatra.Activities.AccountOptions.Address.AddressActivity
import com.caldatra.Activities.AccountOptions.Cards.CardsActivity
import com.caldatra.Activities.AccountOptions.Catalogues.CatalogsListActivity
import com.caldatra.Activities.AccountOptions.Orders.OrdersActivity
import com.caldatra.Activities.AccountOptions.Personalnfo.CalzaPayActivity
import com.caldatra.Activities.AccountOptions.Personalnfo.PersonalInfoActivity
import com.caldatra.Activities.AccountOptions.Us.UsActivity
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Activities.Credivale.ValidateCredivaleActivity
import com.caldatra.Activities.OnBoarding.LoginActivity
import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.BluePointsAuth
import com.caldatra.Network.LoginResponse
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_account.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class AccountFragment : Fragment() {

    /**
     * Copied from the user-info response in getInfo and forwarded as extras to
     * PersonalInfoActivity; until that call succeeds they keep false and 0.
     */
    private var validationCellphone: Boolean = false
    private var emailVerified: Int = 0
    /**
     * Set only by getInfo once a response is handled; deactivateButtons uses it to decide whether
     * the personal-info entry comes back enabled after its 500 ms lock.
     */
    private var infoLoaded: Boolean = false
    private val session: Session = Session()
    private val mFirebaseAnalytics : AppFirebaseAnalytics =  AppFirebaseAnalytics()

    /**
     * Request codes matched in onActivityResult; the other entries use plain startActivity and
     * produce no result here.
     */
    private val REQUEST_LOGIN: Int = 302
    private val EDIT_INFO: Int = 303
    private val CREATE_CATALOG: Int = 304
    private val SAVE_TICKET: Int = 305
    /**
     * Payload for CalzaPayActivity, sent as a JSON string. It starts as {"calzaPay": false} and is
     * replaced whole by getInfo or getBlueponitsInfo when BluePoints data arrives.
     */
    private var calzaPay: JSONObject = JSONObject()

    /**
     * Creación de la vista
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    /**
     * Seteo de datos y listeners de la vista
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Session is initialised here before any of its getters below are read.
        session.init(requireContext())
        mFirebaseAnalytics.init(requireContext(), session.getAnalyticsId(), "Module_MyAccount" )
        calzaPay.put("calzaPay", false)
        // Personal info stays disabled until getInfo succeeds, so PersonalInfoActivity never opens
        // with the default validationCellphone and emailVerified values.
        view?.containerPersonalInfo?.setEnabled(false)
        // Two independent coroutines on the main dispatcher; their finishing order is not fixed.
        // Both can rebuild calzaPay, and whichever finishes last leaves its values.
        if(session.getIsActive()) {
            GlobalScope.launch(Dispatchers.Main) {
                getBlueponitsInfo()
            }
            GlobalScope.launch(Dispatchers.Main) {
                getInfo(false)
            }
        }
        // Shows the cached values right away; getInfo overwrites them if the network call
        // succeeds.
        view?.tvUserName?.text = session.getName()
        view?.tvUserEmail?.text = session.getEmail()

        //Personal info
        view?.containerPersonalInfo?.setOnClickListener {
            deactivateButtons()
            val intent = Intent(requireContext(), PersonalInfoActivity::class.java)
            intent.putExtra("return", false)
            intent.putExtra("validationCellphone", validationCellphone)
            intent.putExtra("emailVerified", emailVerified)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Coming back with RESULT_OK triggers getInfo(true), which refreshes data and may open
            // CalzaPay automatically.
            startActivityForResult(intent, EDIT_INFO)
        }

        //Address
        view?.containerAddress?.setOnClickListener {
            deactivateButtons()
            val intent = Intent(requireContext(), AddressActivity::class.java)
            intent.putExtra("return", false)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        //Orders
        view?.containerOrders?.setOnClickListener {
            deactivateButtons()
            val intent = Intent(requireContext(), OrdersActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        //Credivale
        view?.containerCrediVale?.setOnClickListener {
            deactivateButtons()
            val intent = Intent(requireContext(), ValidateCredivaleActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        //Bills
        view?.containerBills?.setOnClickListener {
            deactivateButtons()
            val intent = Intent(requireContext(), BillingDataActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        //Us
        view?.containerUs?.setOnClickListener {
            deactivateButtons()
            val intent = Intent(requireContext(), UsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        //Cards
        view?.containerCards?.setOnClickListener {
            deactivateButtons()
            val intent = Intent(requireContext(), CardsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        //BluePoints
        view?.containerBluePoints?.setOnClickListener {
            deactivateButtons()
            val intent = Intent(requireContext(), SaveTicketActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(intent, SAVE_TICKET)
        }

        //Catalogues
        view?.containerCatalogues?.setOnClickListener {
            deactivateButtons()
            val intent = Intent(requireContext(), CatalogsListActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(intent, CREATE_CATALOG)
        }

        //Close sesion / Sign In
        view?.btnCloseSesion?.setOnClickListener {
            deactivateButtons()
            // A logged-in user is sent to StartActivity, the session is cleared and the host
            // activity finishes. A guest goes to LoginActivity for a result, handled under
            // REQUEST_LOGIN.
            if(session.getIsActive()){
                val intent = Intent(requireContext(), StartActivity::class.java)
                intent.putExtra("goShopping", false)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                session.clear()
                requireActivity().finish()
            } else {
                val intent = Intent(requireContext(), LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, REQUEST_LOGIN)
            }
        }
        view?.imgCalzapay?.setOnClickListener {
            deactivateButtons()
            val intent = Intent(requireContext(), CalzaPayActivity::class.java)
            // Passes whatever calzaPay holds at click time; if no loader has succeeded yet, that
            // is just {"calzaPay": false}.
            intent.putExtra("calzaPay", calzaPay.toString())
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        // A guest keeps only CrediVale, Us and the sign-in button. CalzaPay is hidden here and
        // shown again by the loads when BluePoints data comes back.
        if(!session.getIsActive()){
            view?.tvUserName?.visibility = View.GONE
            view?.tvUserEmail?.visibility = View.GONE
            view?.containerPersonalInfo?.visibility = View.GONE
            view?.containerOrders?.visibility = View.GONE
            view?.containerAddress?.visibility = View.GONE
            view?.containerCards?.visibility = View.GONE
            view?.containerBluePoints?.visibility = View.GONE
            view?.containerCatalogues?.visibility = View.GONE
            view?.containerBills?.visibility = View.GONE
            view?.imgCalzapay?.visibility = View.GONE
            view?.btnCloseSesion?.text = "Iniciar sesión"
        }
    }

    /**
     * Lógica para evitar múltiples clicks sobre la vista
     */
    private fun deactivateButtons() {
        // Locks all eleven tappable views so a fast double tap cannot start two activities.
        view?.containerPersonalInfo?.setEnabled(false)
        view?.containerAddress?.setEnabled(false)
        view?.containerOrders?.setEnabled(false)
        view?.containerCrediVale?.setEnabled(false)
        view?.containerUs?.setEnabled(false)
        view?.containerCards?.setEnabled(false)
        view?.containerBluePoints?.setEnabled(false)
        view?.containerCatalogues?.setEnabled(false)
        view?.btnCloseSesion?.setEnabled(false)
        view?.imgCalzapay?.setEnabled(false)
        view?.containerBills?.setEnabled(false)
        // Handler() binds to the current thread's looper, here the main thread of the click. After
        // 500 ms every view is re-enabled except personal info, which follows infoLoaded. If the
        // fragment view is gone by then, the view?. calls do nothing.
        Handler().postDelayed( {
            view?.containerBills?.setEnabled(true)
            view?.containerPersonalInfo?.setEnabled(infoLoaded)
            view?.containerAddress?.setEnabled(true)
            view?.containerOrders?.setEnabled(true)
            view?.containerCrediVale?.setEnabled(true)
            view?.containerUs?.setEnabled(true)
            view?.containerCards?.setEnabled(true)
            view?.containerBluePoints?.setEnabled(true)
            view?.containerCatalogues?.setEnabled(true)
            view?.btnCloseSesion?.setEnabled(true)
            view?.imgCalzapay?.setEnabled(true)
        }, 500)
    }

    /**
     *  Obtener información del usuario
     */
    private suspend fun getInfo(autoOpen: Boolean) {
        // Any network failure returns at once, leaving infoLoaded false and personal info
        // disabled. A failure while applying the data is caught separately below.
        var info: LoginResponse? = null
        try {
            val call = RetrofitClient.buildService(AdminServices::class.java, requireContext()).getUserInfo()
            info = call.await()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        try {
            if (info != null) {
                // A null newsletter flag is stored as false.
                session.setNewsletter(info.newsletter ?: false)
                validationCellphone = info.validationCellphone
                emailVerified = info.emailVerified
                session.setName(info.name)
                session.setFirstLastName(info.firstLastName)
                session.setSecondLastName(info.secondLastName)
                session.setUserName(info.username)
                session.setEmail(info.email)
                session.setPhone(info.phone)
                session.setCellphone(info.cellphone)
                session.setBirthday(info.birthday)

                // Reads the header back from Session, so it shows what was just stored.
                view?.tvUserName?.text = session.getName()
                view?.tvUserEmail?.text = session.getEmail()
                // A response carrying BluePoints shows the CalzaPay button and rebuilds calzaPay;
                // balance is stored as a string. Without it the button is hidden again, but
                // calzaPay keeps any earlier contents.
                if (info.bluePoints != null) {
                    view?.imgCalzapay?.visibility = View.VISIBLE
                    calzaPay = JSONObject()
                    calzaPay.put("calzaPay", true)
                    calzaPay.put("qr", info.bluePoints!!.qr)
                    calzaPay.put("barcode", info.bluePoints!!.barcode)
                    calzaPay.put("qrImage", info.bluePoints!!.qrImage)
                    calzaPay.put("barcodeImage", info.bluePoints!!.barcodeImage)
                    calzaPay.put("balance", info.bluePoints!!.balance.toString())
                    // autoOpen is true only on the EDIT_INFO path of onActivityResult. Returning
                    // from a successful edit then opens CalzaPay with the fresh data.
                    if(autoOpen){
                        val intent = Intent(requireContext(), CalzaPayActivity::class.java)
                        intent.putExtra("calzaPay", calzaPay.toString())
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    }
                } else {
                    view?.imgCalzapay?.visibility = View.GONE
                }
            }
            // Reached even when the response is null, so personal info unlocks as long as the call
            // itself did not throw.
            infoLoaded = true
            view?.containerPersonalInfo?.setEnabled(true)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
    }

    /**
     * Manejo de resultados de otras actividades
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results other than RESULT_OK are ignored. Every OK result, whatever its request code,
        // first refreshes BluePoints data.
        if (resultCode == Activity.RESULT_OK) {
            GlobalScope.launch(Dispatchers.Main) {
                getBlueponitsInfo()
            }
            if(requestCode == REQUEST_LOGIN){
                GlobalScope.launch(Dispatchers.Main) {
                    // The coroutine is dispatched to the main thread and runs after this method
                    // returns, so the header update below uses Session as it stands now.
                    getInfo(false)
                }
                // Initialised again after login so the getters below run on a freshly initialised
                // Session.
                session.init(requireContext())

                view?.tvUserName?.text = session.getName()
                view?.tvUserEmail?.text = session.getEmail()

                // Restores the views hidden for guests in onActivityCreated. imgCalzapay is left
                // to the loaders, which show it only when BluePoints data arrives.
                view?.tvUserName?.visibility = View.VISIBLE
                view?.tvUserEmail?.visibility = View.VISIBLE
                view?.containerPersonalInfo?.visibility = View.VISIBLE
                view?.containerOrders?.visibility = View.VISIBLE
                view?.containerAddress?.visibility = View.VISIBLE
                view?.containerCards?.visibility = View.VISIBLE
                view?.containerBluePoints?.visibility = View.VISIBLE
                view?.containerCatalogues?.visibility = View.VISIBLE
                view?.containerBills?.visibility = View.VISIBLE
                view?.btnCloseSesion?.text = "Cerrar sesión"
            } else if(requestCode == EDIT_INFO) {
                GlobalScope.launch(Dispatchers.Main) {
                    getInfo(true)
                }
            } else if(requestCode == CREATE_CATALOG) {
                // Marks the bottom-navigation item at index 2 as checked. The product list is then
                // added on top of nav_host_fragment with addToCatalog set, and the back stack
                // entry lets Back return to this screen.
                val navView = requireActivity().findViewById<BottomNavigationView>(R.id.bottom_navigation)
                navView?.menu?.getItem(2)?.isChecked = true

                val args = Bundle()
                args.putBoolean("addToCatalog", true)
                val fragment : Fragment = ProductListFragment()
                fragment.arguments = args
                val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
                val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.add(R.id.nav_host_fragment, fragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            } else if(requestCode == SAVE_TICKET) {
                // Confirms the saved ticket with a short Snackbar anchored to the activity's
                // content root.
                Snackbar.make(activity!!.findViewById(android.R.id.content), "Se ha guardado ek ticket correctamente. Consulte sus puntos azules", Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Configurar datos de BluePoints
     */
    private suspend fun getBlueponitsInfo() {
        // A failed call returns silently, and a null response changes nothing. Otherwise the
        // CalzaPay button is shown and calzaPay is replaced with the new fields. It uses context!!
        // where getInfo uses requireContext(); both throw if the fragment is detached.
        var info: BluePointsAuth? = null

        try {
            val call = RetrofitClient.buildService(AdminServices::class.java, context!!).getBluepointsInfo()
            info = call.await()
        }catch (e: Exception) {
            return
        }

        try {
            if (info != null) {
                view?.imgCalzapay?.visibility = View.VISIBLE
                calzaPay = JSONObject()
                calzaPay.put("calzaPay", true)
                calzaPay.put("qr", info.qr)
                calzaPay.put("barcode", info.barcode)
                calzaPay.put("qrImage", info.qrImage)
                calzaPay.put("barcodeImage", info.barcodeImage)
                calzaPay.put("balance", info.balance.toString())
            }
        }catch (e: Exception) {}
    }
}
