/*
 * Lets the user register a new Tippy or edit a saved one: name, a round avatar, and up to three
 * emergency contacts, each with a country prefix, a number and a name. A new device is found by
 * typing or scanning its serial number. The product lookup's result opens a Bluetooth search by
 * local broadcast, and mActionReceiver unlocks the form when the device reports itself found. Save
 * and delete send Volley requests with this activity as the ResultCallback; onResult reacts by
 * request code and hides the loading overlay. Contact picking, camera and gallery results all come
 * back through onActivityResult, with permission requests resumed in onRequestPermissionsResult.
 */
package com.tallevex.tippy.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.api.ApiRequests
import app.api.AuthGetRequest
import app.api.AuthObjectPostRequest
import app.api.AuthObjectPutRequest
import app.api.ResultErrorListener
import app.api.ResultSuccessListener
import app.api.TippyUpdateErrorListener
import app.api.TippyAddErrorListener
import app.api.TippyUpdateListener
import app.api.TippyAddListener
import app.api.VolleyHelper
import app.callback.ResultCallback
import app.permissions.PermissionChecker
import app.ui.FirmwareUpdateCheckCallback
import app.ui.NoNetworkToastRunnable
import app.ui.NoOpClickListener
import app.ui.SearchDismissClickListener
import app.ui.SearchKnownDevicesClickListener
import app.ui.TippyActivityNoNetworkToastRunnable
import app.ui.TippyDeleteClickListener
import app.ui.TippyNoNetworkToastRunnable
import app.ui.TippyNotFoundRunnable
import app.ui.dialog.PairHelpDialog
import app.ui.dialog.TelephoneNumberDialog
import app.util.NetworkUtils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.tallevex.tippy.R
import com.tallevex.tippy.model.DataManager
import com.tallevex.tippy.model.Tippy
import com.tallevex.tippy.ui.base.BaseAwareActivity
import com.google.zxing.integration.android.IntentIntegrator
import com.hbb20.CountryCodePicker
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import common.helper.util.AppUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

/**
 * The screen runs in one of two modes chosen once in onCreate: editing a saved Tippy, looked up by
 * the "extra.mac_address" extra, or adding a new one, held in DataManager. It implements
 * TelephoneSelectionListener so a contact with several numbers can pass the chosen one back
 * through onTelephoneSelected.
 */
class TippyActivity : BaseAwareActivity(), ResultCallback, TelephoneNumberDialog.TelephoneSelectionListener {

    /**
     * Set to this in onCreate and used wherever an Activity or Context is needed, including from
     * inner listeners and the broadcast receiver.
     */
    @JvmField var mHostActivity: Activity? = null
    /**
     * In edit mode, the saved Tippy whose mac_address matched the extra. It stays null in add
     * mode, and also when no saved Tippy matched.
     */
    @JvmField var mTippy: Tippy? = null
    /**
     * True whenever the launch intent carries "extra.mac_address", even if no saved Tippy matched
     * it. onCreate then shows an error toast and finishes.
     */
    private var mIsExistingTippy: Boolean = false
    private var toolbar: Toolbar? = null

    @JvmField var updateCheckDialog: AppCompatAlertDialog? = null
    @JvmField var mProgressDialog: ProgressDialog? = null

    /**
     * Set to true by the tippyfound broadcast. It is a public JvmField, so code outside this class
     * can read it.
     */
    @JvmField var mIsTippyFound = false
    // Holds the pending not-found check of a search, so a cancel or a new search can remove it.
    @JvmField val mSearchHandler = Handler(Looper.getMainLooper())
    /**
     * True while a firmware update check is running. applyTippyStatus does nothing during that
     * time, so a status broadcast cannot swap the update button back in over the progress bar.
     */
    private var mIsLoading = false

    /**
     * Counts back presses for the press-twice-to-exit rule in onBackPressed.
     */
    private var mBackPressCount = 0
    /**
     * Built in onCreate. It serves the camera, the gallery and the result handling in
     * onActivityResult.
     */
    private var mImagePicker: EasyImage? = null

    /**
     * "not_set" marks that there is no avatar. Any other value is a Base64 PNG of the round
     * avatar, and that value is sent to the server as is.
     */
    private var mAvatar: String = "not_set"

    lateinit var mLoadingLayout: RelativeLayout
    private lateinit var mSerialNumberEdit: EditText
    private lateinit var mSearchButton: Button
    private lateinit var mQrCodeLayout: ImageView
    private lateinit var mNameEdit: EditText
    private lateinit var mTelephone1Edit: EditText
    private lateinit var mTelephone2Edit: EditText
    private lateinit var mTelephone3Edit: EditText

    private lateinit var mTelephone1Prefix: CountryCodePicker
    private lateinit var mTelephone2Prefix: CountryCodePicker
    private lateinit var mTelephone3Prefix: CountryCodePicker

    private lateinit var mTelephone1NameEdit: EditText
    private lateinit var mTelephone2NameEdit: EditText
    private lateinit var mTelephone3NameEdit: EditText

    private lateinit var mImagePreview: ImageView
    private lateinit var mRemoveTelephone1Button: ImageView
    private lateinit var mRemoveTelephone2Button: ImageView
    private lateinit var mRemoveTelephone3Button: ImageView

    private lateinit var configurationLayout: RelativeLayout
    private lateinit var mLabelMaskLayout: LinearLayout

    private lateinit var mUpdateContainer: FrameLayout
    private lateinit var mCheckUpdateButton: Button
    private lateinit var mCheckUpdateProgress: ProgressBar

    /**
     * Shown only for a broken Tippy whose serial number does not start with "00" (see
     * applyTippyStatus).
     */
    private lateinit var mBrokenDeviceContainer: LinearLayout

    /**
     * Which contact slot (1 to 3) a picked contact fills. It is set only when the contacts picker
     * is really launched, and read again when the picked result or the number-choice dialog
     * returns.
     */
    private var mPickTargetIndex: Int = 1

    // Override the onDestroy() method
    override fun onDestroy() {
        // Send disconnect all broadcast message
        sendLocalBroadcast("com.tallevex.tippy.ble.DISCONNECT_ALL_UNKNOW")
        // Send search broadcast message for known devices
        sendLocalBroadcast("com.tallevex.tippy.ble.SEARCH_FOR_KNOWN_DEVICES")
        // Unregister the broadcastreceiver at on destroy
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActionReceiver)
        // The two broadcasts above go out first, while the activity is still registered. After the
        // receiver is unregistered, any pending not-found check is dropped, so it cannot run
        // against a destroyed screen.
        mSearchHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // Broadcastreceiver for receiving status updates of the tippy being configured
    private val mActionReceiver = object : BroadcastReceiver() {
        // The tippyfound action is handled before any address check, so it applies whatever device
        // it names. Every other action must pass the address filter below before the status or
        // close branches run.
        override fun onReceive(context: Context, intent: Intent) {
            val matchedTippy: Tippy?
            val macAddress = intent.extras?.getString("PARAMS_TIPPY_ADDRESS")
            val action: String? = intent.action
            if (action == null) {
                return
            }
            // Unlocks the form the same way edit mode does in onCreate. It enables the dimmed
            // configuration layout, removes the click mask, locks the serial field, and hides the
            // scan and search controls. It also closes the "searching" progress dialog.
            if (action == "com.tallevex.tippy.tippyfound") {
                mIsTippyFound = true
                mLabelMaskLayout.isClickable = false
                configurationLayout.alpha = 1f
                mSerialNumberEdit.isEnabled = false
                mQrCodeLayout.visibility = View.GONE
                mSearchButton.visibility = View.GONE
                mProgressDialog?.cancel()
                // The found dialog's only button is Continue, which is handled by
                // SearchDismissClickListener.
                val builder = AppCompatAlertDialog.Builder(mHostActivity!!, R.style.AppCompatAlertDialogStyle)
                builder.setTitle(resources.getString(R.string.tippy_found))
                        .setMessage(resources.getString(R.string.tippy_found_instruction))
                        .setPositiveButton(resources.getString(R.string.continue_label),
                                SearchDismissClickListener(this@TippyActivity)
                        )
                        .setIcon(R.drawable.ic_child)
                builder.show()
                return
            }
            matchedTippy = mTippy
            // An intent that carries an address is ignored unless it equals mTippy's mac_address.
            // For example, "AA:.." against a Tippy with "BB:.." returns here, and so does any
            // addressed intent while mTippy is null. An intent with no address at all is always
            // processed.
            if (macAddress != null && (matchedTippy == null || TextUtils.isEmpty(macAddress) || macAddress != matchedTippy.mac_address)) {
                return
            }
            // All three connected variants count as connected. Only the disconnected action hides
            // the update option. The close action returns RESULT_CANCELED to the caller.
            when (action) {
                "ACTION_START_DISCONNECTED_MODE" ->
                    applyTippyStatus(false)
                "ACTION_START_CONNECTED_NOT_SEAT_MODE",
                "ACTION_START_CONNECTED_SEATED_MODE",
                "ACTION_START_CONNECTED_MODE" -> {
                    applyTippyStatus(true)
                }
                "com.tallevex.tippy.closeactivity" -> {
                    mHostActivity!!.setResult(RESULT_CANCELED, Intent())
                    finish()
                }
            }
        }
    }

    /**
     * Reads the mode from the launch extras, registers the receiver, builds the image picker,
     * binds every view, and then fills the form when editing. Each clickable view shares one
     * ButtonClickListener, which switches on the view id.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tippy)
        mHostActivity = this
        val bundle = intent.extras
        if (bundle != null) {
            // Linear search over DataManager's tippy list for the first entry with an equal,
            // non-null mac_address. If none matches, mTippy stays null and the edit-mode check
            // below ends the activity.
            if (bundle.containsKey("extra.mac_address")) {
                val macAddress = bundle.getString("extra.mac_address", "")
                for (tippy in DataManager.getinstance().tippyDataSet) {
                    if (tippy.mac_address != null && tippy.mac_address == macAddress) {
                        mTippy = tippy

                        break
                    }
                }
                mIsExistingTippy = true
            }
        }
        toolbar = findViewById(R.id.activityTippy_toolbar)
        setSupportActionBar(toolbar)
        toolbar?.let {
            delegate.setSupportActionBar(it)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }
        // Subscribes to exactly the actions handled in mActionReceiver. It is unregistered in
        // onDestroy.
        val syncIntentFilter = IntentFilter()
        syncIntentFilter.addAction("com.tallevex.tippy.closeactivity")
        syncIntentFilter.addAction("com.tallevex.tippy.tippyfound")
        syncIntentFilter.addAction("ACTION_START_CONNECTED_MODE")
        syncIntentFilter.addAction("ACTION_START_CONNECTED_SEATED_MODE")
        syncIntentFilter.addAction("ACTION_START_CONNECTED_NOT_SEAT_MODE")
        syncIntentFilter.addAction("ACTION_START_DISCONNECTED_MODE")
        LocalBroadcastManager.getInstance(this).registerReceiver(mActionReceiver, syncIntentFilter)
        // Only add mode opens the pairing help dialog at start, with type 1. The help button opens
        // the same dialog with type 2.
        if (!mIsExistingTippy) {
            showOptionsDialog(1)
        }
        // Picked images are not copied to the public gallery, and only one image may be picked at
        // a time.
        val builder = EasyImage.Builder(this)
        builder.setCopyImagesToPublicGalleryFolder(false)
        val imagePickerFolder = resources.getString(R.string.app_name)
        builder.setFolderName(imagePickerFolder)
        builder.allowMultiple(false)
        mImagePicker = builder.build()
        val toolbarLeftImageview = findViewById<ImageView>(R.id.widgetToolbar_leftButton)
        val helpButton = findViewById<ImageView>(R.id.activityTippy_HelpLayout)
        val saveTippyButton: Button = findViewById(R.id.activityTippy_saveTippy_button)
        val deleteTippyButton: Button = findViewById(R.id.activityTippy_deleteTippy_button)
        val trashIcon = findViewById<ImageView>(R.id.activityTippy_configurationLayout_imagePreviewTrash)
        val takePhotoLayout = findViewById<LinearLayout>(R.id.activityTippy_configurationLayout_takePhoto)
        val chooseFromGallery = findViewById<LinearLayout>(R.id.activityTippy_configurationLayout_imageFromGallery)
        val serialNumberTitle = findViewById<TextView>(R.id.activityTippy_serialnumber_title)
        mLoadingLayout = findViewById(R.id.activityTippy_loadinglayout)
        mSerialNumberEdit = findViewById(R.id.activityTippy_serialnumber_edittext)
        mSearchButton = findViewById(R.id.activityTippy_searchTippy_button)
        mQrCodeLayout = findViewById(R.id.activityTippy_QRCodeLayout)
        mNameEdit = findViewById(R.id.activityTippy_configurationLayout_labelContainer_nameText)
        configurationLayout = findViewById(R.id.activityTippy_configurationLayout)
        mLabelMaskLayout = findViewById(R.id.activityTippy_configurationLayout_mask_labelContainer)
        mTelephone1Edit = findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_1)
        mTelephone2Edit = findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_2)
        mTelephone3Edit = findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_3)
        mTelephone1Prefix = findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_1_prefix)
        mTelephone2Prefix = findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_2_prefix)
        mTelephone3Prefix = findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_3_prefix)
        val pickPhone1Button = findViewById<ImageView>(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_1_img)
        val pickPhone2Button = findViewById<ImageView>(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_2_img)
        val pickPhone3Button = findViewById<ImageView>(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_3_img)
        mTelephone1NameEdit = findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_1_name)
        mTelephone2NameEdit = findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_2_name)
        mTelephone3NameEdit = findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_3_name)
        mImagePreview = findViewById(R.id.activityTippy_configurationLayout_imagePreview)
        mRemoveTelephone1Button = findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_remove_tel_1)
        mRemoveTelephone2Button = findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_remove_tel_2)
        mRemoveTelephone3Button = findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_remove_tel_3)

        mUpdateContainer = findViewById(R.id.frameLayout_updateContainer)
        mCheckUpdateButton = findViewById(R.id.button_checkUpdate)
        mCheckUpdateProgress = findViewById(R.id.progressBar_checkUpdate)

        mBrokenDeviceContainer = findViewById(R.id.linearLayout_brokenDeviceContainer)

        // Until a device is found, or a saved one is being edited, the configuration form is
        // dimmed to 10% and covered by a clickable mask, so its fields cannot be used.
        mLabelMaskLayout.isClickable = true
        configurationLayout.alpha = .1f
        // Each of the three country pickers starts at the device locale's country in lower case,
        // for example "it" for an Italian locale. In edit mode, saved countries may override this
        // below.
        mTelephone1Prefix.setCountryForNameCode(Locale.getDefault().country.lowercase(Locale.getDefault()))
        mTelephone2Prefix.setCountryForNameCode(Locale.getDefault().country.lowercase(Locale.getDefault()))
        mTelephone3Prefix.setCountryForNameCode(Locale.getDefault().country.lowercase(Locale.getDefault()))
        if (mIsExistingTippy) {
            val tippyFetch = mTippy
            if (tippyFetch == null) {
                Toast.makeText(mHostActivity, "Error 183", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            mQrCodeLayout.visibility = View.GONE
            mLabelMaskLayout.isClickable = false
            configurationLayout.alpha = 1f
            mSerialNumberEdit.isEnabled = false
            mSearchButton.visibility = View.GONE
            mSerialNumberEdit.setText(tippyFetch.serial_number)
            deleteTippyButton.visibility = View.VISIBLE
            serialNumberTitle.text = resources.getString(R.string.serial_number)
            mNameEdit.setText(tippyFetch.name)
            if (tippyFetch.avatar != null) {
                mAvatar = tippyFetch.avatar
                if (mAvatar != "not_set") {
                    // Reverses the save format: Base64 text back to PNG bytes, then to a Bitmap,
                    // which is cut to a circle for the preview.
                    val imageByteArray: ByteArray? = Base64.decode(mAvatar, Base64.DEFAULT)
                    val imageBitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray!!.size)

                    mImagePreview.setImageBitmap(AppUtils.toCircle(imageBitmap))
                    mImagePreview.setBackgroundColor(Color.TRANSPARENT)
                }
            } else {
                mAvatar="not_set"
            }
            // The saved strings come from the save code below, for example numbers "+39
            // 333123;;+44 7700", names "Home;;Office" and countries "it;it;gb;". Splitting on ";"
            // and dropping trailing blanks gives ["+39 333123", "", "+44 7700"], ["Home", "",
            // "Office"] and ["it", "it", "gb"]. Slots stay aligned by position, and a blank middle
            // entry fills that slot with "".
            if (tippyFetch.telephone_numbers != null) {
                if (tippyFetch.telephone_names != null) {
                    if (tippyFetch.telephone_countries != null) {
                        val numbers= tippyFetch.telephone_numbers.split(";").dropLastWhile { it.isEmpty() }
                        val names = tippyFetch.telephone_names.split(";").dropLastWhile { it.isEmpty() }
                        val countries= tippyFetch.telephone_countries.split(";").dropLastWhile { it.isEmpty() }
                        var nameCount = 0
                        // nameCount is the slot index 0 to 2. A fourth or later number matches no
                        // branch and is ignored. If the names list or the countries list is empty
                        // after the split, no slot is filled at all.
                        for (number in  numbers) {
                            // The first whitespace token is the country prefix, which the picker
                            // already holds. The other tokens are joined with no separator, so
                            // "+39 333 123" fills the field with "333123".
                            val tempArray = number.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }
                            val digitsBuffer = StringBuilder()
                            if (!names.isNullOrEmpty() && !countries.isNullOrEmpty()) {
                                if (nameCount == 0) {
                                    mTelephone1NameEdit.setText(names[nameCount])
                                    if (tempArray.size > 1) {
                                        for (i in 1 until tempArray.size) {
                                            digitsBuffer.append(tempArray[i])
                                        }
                                    }
                                    mTelephone1Prefix.setCountryForNameCode(countries[nameCount])
                                    mTelephone1Edit.setText(digitsBuffer.toString())
                                } else if (nameCount == 1) {
                                    // Slots 2 and 3 check the list sizes, because a shorter names
                                    // or countries list would otherwise go out of range. Slot 1 is
                                    // safe, since both lists are known to be non-empty here.
                                    if (names.size > nameCount) {
                                        mTelephone2NameEdit.setText(names[nameCount])
                                    }
                                    if (tempArray.size > 1) {
                                        for (i in 1 until tempArray.size) {
                                            digitsBuffer.append(tempArray[i])
                                        }
                                    }
                                    if (countries.size > nameCount) {
                                        mTelephone2Prefix.setCountryForNameCode(countries[nameCount])
                                    }
                                    mTelephone2Edit.setText(digitsBuffer.toString())
                                } else if (nameCount == 2) {
                                    if (names.size > nameCount) {
                                        mTelephone3NameEdit.setText(names[nameCount])
                                    }
                                    if (tempArray.size > 1) {
                                        for (i in 1 until tempArray.size) {
                                            digitsBuffer.append(tempArray[i])
                                        }
                                    }
                                    if (countries.size > nameCount) {
                                        mTelephone3Prefix.setCountryForNameCode(countries[nameCount])
                                    }
                                    mTelephone3Edit.setText(digitsBuffer.toString())
                                }
                                nameCount++
                            }
                        }
                    }
                }
            }
            // The remove icon for a slot appears only if that slot ended up with a number.
            if (mTelephone1Edit.text.toString() != "") {
                mRemoveTelephone1Button.visibility = View.VISIBLE
            }
            if (mTelephone2Edit.text.toString() != "") {
                mRemoveTelephone2Button.visibility = View.VISIBLE
            }
            if (mTelephone3Edit.text.toString() != "") {
                mRemoveTelephone3Button.visibility = View.VISIBLE
            }
            // A status of -1 is treated as disconnected; any other value counts as connected.
            if (tippyFetch.status == -1)
                applyTippyStatus(false)
            else
                applyTippyStatus(true)
        }
        val clickListener = ButtonClickListener()
        toolbarLeftImageview.setOnClickListener(clickListener)
        saveTippyButton.setOnClickListener(clickListener)
        mCheckUpdateButton.setOnClickListener(clickListener)
        mSearchButton.setOnClickListener(clickListener)
        pickPhone1Button.setOnClickListener(clickListener)
        pickPhone2Button.setOnClickListener(clickListener)
        pickPhone3Button.setOnClickListener(clickListener)
        mRemoveTelephone1Button.setOnClickListener(clickListener)
        mRemoveTelephone2Button.setOnClickListener(clickListener)
        mRemoveTelephone3Button.setOnClickListener(clickListener)
        deleteTippyButton.setOnClickListener(clickListener)
        mQrCodeLayout.setOnClickListener(clickListener)
        helpButton.setOnClickListener(clickListener)
        trashIcon.setOnClickListener(clickListener)
        mImagePreview.setOnClickListener(clickListener)
        chooseFromGallery.setOnClickListener(clickListener)
        takePhotoLayout.setOnClickListener(clickListener)
    }

    /**
     * Without the camera permission, it asks with request code 1 and stops.
     * onRequestPermissionsResult calls this method again once permission is granted.
     */
    private fun startQrScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
                return
            }
        }
        // Scans every barcode format with camera 0, no beep and free orientation. The scanned text
        // comes back through onActivityResult.
        val integrator = IntentIntegrator(this)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        integrator.setPrompt("Scan QRCode")
        integrator.setCameraId(0)
        integrator.setBeepEnabled(false)
        integrator.setOrientationLocked(false)
        integrator.setBarcodeImageEnabled(true)
        integrator.initiateScan()
    }

    /**
     * The codes match the requests made in startQrScan (1), openImageChooser (2) and pickContact
     * (3). Each grant repeats the action that was blocked, and a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startQrScan()
                }
                return
            }

            2 -> {
                // The camera needs both permissions granted, because openImageChooser asks for
                // CAMERA and WRITE_EXTERNAL_STORAGE together.
                if (grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                ) {
                    mImagePicker?.openCameraForImage(this)
                }
                return
            }

            3 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // contactRequestIndex keeps the slot chosen before the permission prompt, so
                    // the resumed pick fills the same slot.
                    pickContact(contactRequestIndex)
                }
                return
            }

            else -> {
            }
        }
    }

    /**
     * The slot a contact pick was started for. It is stored before the permission request so code
     * 3 can resume it.
     */
    private var contactRequestIndex = 0

    /**
     * The slot is stored in mPickTargetIndex only when the picker is launched with request code 1.
     * The result is handled in onActivityResult.
     */
    private fun pickContact(index: Int) {
        contactRequestIndex = index
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 3)
                return
            }
        }
        val pickContactIntent=Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        mPickTargetIndex = index
        startActivityForResult(pickContactIntent, 1)
    }

    /**
     * Every result goes through three handlers in turn. IntentIntegrator returns null unless the
     * result is from a scan it started. EasyImage handles its own camera and gallery results. Then
     * come this activity's own branches for the contact pick (1) and the crop result (203).
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {

            if (result.contents != null) {

                // A scanned code is taken as the serial number, and its product lookup starts
                // right away, as if the search button had been pressed.
                mSerialNumberEdit.setText(result.contents)
                fetchProduct(mSerialNumberEdit.text.toString())
            }
        }
        mImagePicker!!.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
            override fun onMediaFilesPicked(imageFiles: Array<MediaFile>, source: MediaSource) {
                // Crop the picked picture to a round avatar
                if (imageFiles.isNotEmpty()) {
                    val uri = Uri.fromFile(imageFiles[0].file)
                    // The cropper is fixed to a 1:1 oval. Its result comes back to this method and
                    // is handled in the 203 branch below.
                    CropImage.activity(uri)
                        .setAspectRatio(1, 1)
                        .setFixAspectRatio(true)
                        .setCropShape(CropImageView.CropShape.OVAL)
                        .start(mHostActivity!!)
                }
            }

            override fun onImagePickerError(error: Throwable, source: MediaSource) {
                error.printStackTrace()
            }
        })
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                val pickTargetIndex = mPickTargetIndex
                val uri = data!!.data
                if (uri != null) {
                    // Reads all numbers of the picked contact. With exactly one number, it fills
                    // the target slot at once. With several, TelephoneNumberDialog asks which one,
                    // and onTelephoneSelected fills the slot. With none, nothing changes.
                    val telephoneNumbers = this.queryTelephoneNumbers(mHostActivity!!, uri)
                    val contactName = queryContactName(mHostActivity!!, uri)
                    if (telephoneNumbers.size == 1) {
                        fillTelephoneEntry(pickTargetIndex, contactName, telephoneNumbers[0])
                    } else if (telephoneNumbers.size > 1) {
                        val fragmentManager = supportFragmentManager
                        val dialog = TelephoneNumberDialog()
                        val args = Bundle()
                        args.putStringArrayList("telephone_arraylist_key", telephoneNumbers)
                        args.putString("telephone_title_key", contactName)
                        dialog.arguments = args
                        dialog.show(fragmentManager, TelephoneNumberDialog::class.java.simpleName)
                    }
                }
            } else if (requestCode == 203) {
                val imageUri = CropImage.getActivityResult(data).uri
                try {
                    // Decodes the cropped image. An IOException while opening the stream is caught
                    // below and leaves the preview and mAvatar unchanged.
                    val bitmap = contentResolver.openInputStream(imageUri)!!.use { BitmapFactory.decodeStream(it) }
                    val aspectRatio = bitmap.width / bitmap.height.toFloat()
                    var width = 250
                    val widthF = 250f
                    var height = 250
                    val heightF = 250f
                    // widthF / heightF is 1, so the else branch runs: width stays 250 and height =
                    // 250 / aspectRatio. A 1:1 crop of 800x800 gives 250x250, and a 600x400 image
                    // (ratio 1.5) would give 250x166.
                    if (widthF / heightF > 1) {
                        width = (aspectRatio * widthF).toInt()
                    } else {
                        height = (heightF / aspectRatio).toInt()
                    }

                    val matrix = Matrix()
                    matrix.postRotate(0f)
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
                    val rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, true)
                    val circleBitmap = AppUtils.toCircle(rotatedBitmap)
                    mImagePreview.setImageBitmap(circleBitmap)

                    // The round bitmap is stored as a Base64 PNG in mAvatar. That string is what
                    // save sends to the server.
                    val baos = ByteArrayOutputStream()
                    circleBitmap?.compress(Bitmap.CompressFormat.PNG, 100, baos)
                    mAvatar = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
                } catch (e: IOException) {

                }
            }
        }

    }

    /**
     * Asks the server for the product with this serial number. Success and error go to the Result
     * listeners, with this activity as the callback. With no network, it only shows a toast.
     */
    private fun fetchProduct(serialNumber: String) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            val request = AuthGetRequest(Request.Method.GET, "https://tippy.example/app/api/v2/products/" + serialNumber,
                null, ResultSuccessListener(this),
                ResultErrorListener(this)
            )
            // Volley timeout of 2500 ms with a negative retry count, so a timeout fails after the
            // first attempt with no retry.
            request.retryPolicy = DefaultRetryPolicy(2500, -1, 1f)
            VolleyHelper.getInstance(this).addToRequestQueue(request)
        } else {
            Toast.makeText(mHostActivity, resources.getString(R.string.internet_not_available), Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Each branch handles one request code. Whatever the code, the last line hides the loading
     * overlay that save showed. Unknown codes reach only that line.
     */
    override fun onResult(requestCode: Int, positiveResult: Boolean, status: Int, body: String) {
        if (requestCode == 9) {

            // An add succeeded: the pending new Tippy is cleared from DataManager, and the caller
            // gets RESULT_OK. The HTTP statuses 400, 409, 404 and 406 map to their own messages,
            // and any other status gets the generic fail text.
            if (positiveResult) {
                DataManager.getinstance().setNewTippy(null)
                setResult(RESULT_OK, Intent())
                finish()
            } else {
                var statusResult = resources.getString(R.string.fail)
                when (status) {
                    400 -> statusResult = resources.getString(R.string.missing_info)
                    409 -> statusResult = resources.getString(R.string.tippy_still_added)
                    404 -> statusResult = resources.getString(R.string.serial_number_not_authorized)
                    406 -> statusResult = resources.getString(R.string.max_4_tippy)
                }
                Toast.makeText(mHostActivity, statusResult, Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == 10) {

            // An update succeeded: RESULT_OK and close. 400 and 404 have their own messages.
            if (positiveResult) {
                setResult(RESULT_OK, Intent())
                finish()
            } else {
                var statusResult = resources.getString(R.string.fail)
                if (status == 400) {
                    statusResult = resources.getString(R.string.missing_info)
                } else if (status == 404) {
                    statusResult = resources.getString(R.string.tippy_not_found)
                }
                Toast.makeText(mHostActivity, statusResult, Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == 11) {

            // A delete succeeded: the Bluetooth layer is told to drop the device by its MAC
            // address. The UI-update broadcast is sent only when DataManager's list is non-null,
            // and then the activity closes with RESULT_OK.
            if (positiveResult) {
                val tippy = mTippy
                if (tippy != null) {
                    sendBleBroadcast("com.tallevex.tippy.ble.REMOVE_TIPPY", tippy.mac_address)
                }
                if (DataManager.getinstance().getTippyDataSet() != null) {
                    sendLocalBroadcast("ACTION_UPDATE_UI_ON_MODEL_CHANGE")

                }
                Toast.makeText(mHostActivity, resources.getString(R.string.deleted), Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK, Intent())
                finish()
            } else {
                var statusResult = resources.getString(R.string.fail)
                if (status == 404) {
                    statusResult = resources.getString(R.string.tippy_not_found)
                }
                Toast.makeText(mHostActivity, statusResult, Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == 25) {

            // A product lookup succeeded: it starts the Bluetooth search for the typed serial
            // number. The result arrives later as the tippyfound broadcast, or the not-found
            // runnable fires. The isFinishing check avoids showing a dialog on a closing activity.
            if (positiveResult) {
                if (!isFinishing) {
                    val serialNumber = mSerialNumberEdit.text.toString()
                    mProgressDialog = ProgressDialog(this)
                    mProgressDialog!!.setMessage(resources.getString(R.string.searching))
                    mProgressDialog!!.setCancelable(false)
                    // The dialog cannot be dismissed by Back or by an outside touch. Its only exit
                    // is Cancel, which is handled by SearchKnownDevicesClickListener.
                    mProgressDialog!!.setButton(
                        AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel_label),
                        SearchKnownDevicesClickListener(this@TippyActivity)
                    )
                    mProgressDialog!!.show()
                    // The serial number travels under the MAC_FOR_DEVICE_TO_CONNECT extra key (see
                    // sendBleBroadcast).
                    sendBleBroadcast("com.tallevex.tippy.ble.SEARCH_SERIAL", serialNumber)
                    // Hide the soft keyboard
                    val inputManager = mHostActivity!!.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                    ) as InputMethodManager
                    val currentFocusedView = mHostActivity!!.currentFocus
                    if (currentFocusedView != null) {
                        inputManager.hideSoftInputFromWindow(
                            mHostActivity!!.currentFocus!!.windowToken,
                            0
                        )
                    }
                    // The not-found runnable fires 20 s (20000 ms) after the search starts. A
                    // check left from an earlier search is removed first, so it cannot end this one.
                    mSearchHandler.removeCallbacksAndMessages(null)
                    mSearchHandler.postDelayed(TippyNotFoundRunnable(this), 20000L)
                }
            } else {
                // A failed lookup shows a blocking alert. 404 means the serial number is not
                // authorized, and any other status is a server error.
                runOnUiThread {
                    if (!isFinishing) {

                        var restStatusMessage = resources.getString(R.string.server_error)

                        if (status == 404) {
                            restStatusMessage = resources.getString(R.string.serial_not_authorized)
                        }
                        AlertDialog.Builder(mHostActivity,android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("")
                            .setMessage(restStatusMessage)
                            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show()
                    }
                }
            }
        }
        runOnUiThread { mLoadingLayout.visibility = View.GONE }
    }

    /**
     * One listener serves every button on the screen, dispatching on the view id.
     */
    inner class ButtonClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.widgetToolbar_leftButton -> {
                    setResult(RESULT_CANCELED, Intent())
                    finish()
                }

                R.id.activityTippy_QRCodeLayout -> {
                    startQrScan()
                }

                // Edit mode updates mTippy on the server, and add mode posts DataManager's new
                // Tippy. Both build the same three semicolon-joined strings that onCreate parses
                // back. They stop at the first failed validation, and stop if all three numbers
                // are empty.
                R.id.activityTippy_saveTippy_button -> {
                    if (mIsExistingTippy) {
                        val tippy = mTippy!!
                        tippy.name = mNameEdit.text.toString()
                        if (TextUtils.isEmpty(tippy.name)) {
                            // A blank name falls back to the app name.
                            tippy.name = resources.getString(R.string.app_name)
                        }
                        tippy.avatar = mAvatar
                        // check the numbers validation
                        if (!validateTelephoneNumbers())
                            return
                        if (!validateContactNames())
                            return

                        // A slot is saved as "<prefix> <number>", for example "+39 333123", or as
                        // "" when empty. The single space is what onCreate splits on when loading.
                        val tel1Full = if (mTelephone1Edit.text.toString().isEmpty())
                            ""
                        else
                            "${mTelephone1Prefix.selectedCountryCodeWithPlus} ${mTelephone1Edit.text}"

                        val tel2Full = if (mTelephone2Edit.text.toString().isEmpty())
                            ""
                        else
                            "${mTelephone2Prefix.selectedCountryCodeWithPlus} ${mTelephone2Edit.text}"

                        val tel3Full = if (mTelephone3Edit.text.toString().isEmpty())
                            ""
                        else
                            "${mTelephone3Prefix.selectedCountryCodeWithPlus} ${mTelephone3Edit.text}"

                        // Numbers and names are joined with ";" and no trailing separator, while
                        // countries get a trailing ";". All three always hold three positions, for
                        // example "+39 333123;;" and "it;it;it;". The ";" ban in
                        // validateContactNames keeps names from breaking this split.
                        tippy.telephone_numbers = "$tel1Full;$tel2Full;$tel3Full"
                        tippy.telephone_countries =
                            "${mTelephone1Prefix.selectedCountryNameCode};${mTelephone2Prefix.selectedCountryNameCode};${mTelephone3Prefix.selectedCountryNameCode};"
                        tippy.telephone_names =
                            mTelephone1NameEdit.text.toString() + ";" + mTelephone2NameEdit.text.toString() + ";" + mTelephone3NameEdit.text.toString()

                        if (tel1Full.isEmpty() && tel2Full.isEmpty() && tel3Full.isEmpty()) {
                            Toast.makeText(
                                mHostActivity,
                                resources.getString(R.string.at_least_one_tel_number),
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        // The request goes to the tippys URL with the Tippy's idB810 appended, and
                        // its listeners report back through onResult. The longer 6000 ms timeout
                        // and no retry apply. The overlay shown here is hidden at the end of
                        // onResult.
                        if (NetworkUtils.isNetworkAvailable(mHostActivity)) {
                            val hostActivity = mHostActivity!!
                            val statusListener = hostActivity as ResultCallback
                            val url = "https://tippy.example/app/api/v2/tippys/" + tippy.idB810
                            val tippyJsonObject = JSONObject()
                            try {
                                tippyJsonObject.put("name", tippy.name)
                                tippyJsonObject.put("serial_number", tippy.serial_number)
                                tippyJsonObject.put("mac_address", tippy.mac_address)
                                tippyJsonObject.put("telephone_numbers", tippy.telephone_numbers)
                                tippyJsonObject.put("telephone_names", tippy.telephone_names)
                                tippyJsonObject.put("telephone_countries", tippy.telephone_countries)
                                tippyJsonObject.put("avatar", tippy.avatar)
                            } catch (e: JSONException) {

                            }
                            val request = AuthObjectPutRequest(Request.Method.POST,
                                url, tippyJsonObject, TippyUpdateListener(tippy, statusListener),
                                TippyUpdateErrorListener(statusListener)
                            )
                            request.retryPolicy = DefaultRetryPolicy(6000, -1, 1f)
                            VolleyHelper.getInstance(mHostActivity).addToRequestQueue(request)
                            mLoadingLayout.visibility = View.VISIBLE
                        } else {
                            mHostActivity!!.runOnUiThread(TippyActivityNoNetworkToastRunnable(this@TippyActivity))
                        }
                    } else {
                        val newTippy = DataManager.getinstance().getNewTippy()
                        // Saving in add mode does nothing unless a new Tippy exists in DataManager
                        // and has a GATT handle, a serial number or a MAC address.
                        if (newTippy != null && (newTippy.btGatt != null || newTippy.serial_number != null || newTippy.mac_address != null)) {
                            // Step 1 - update name
                            newTippy.active = true
                            newTippy.name = mNameEdit.text.toString()
                            newTippy.avatar=mAvatar
                            if (TextUtils.isEmpty(newTippy.name)) {
                                newTippy.name = resources.getString(R.string.app_name)
                            }
                            // The exact name "id" is replaced by the app name, the same as a blank
                            // name.
                            if (newTippy.name == "id") {
                                newTippy.name = resources.getString(R.string.app_name)
                            }

                            // Step 2 - update the numbers
                            if (!validateTelephoneNumbers())
                                return
                            if (!validateContactNames())
                                return
                            val tel1Full = if (mTelephone1Edit.text.toString().isEmpty())
                                ""
                            else
                                "${mTelephone1Prefix.selectedCountryCodeWithPlus} ${mTelephone1Edit.text}"

                            val tel2Full = if (mTelephone2Edit.text.toString().isEmpty())
                                ""
                            else
                                "${mTelephone2Prefix.selectedCountryCodeWithPlus} ${mTelephone2Edit.text}"

                            val tel3Full = if (mTelephone3Edit.text.toString().isEmpty())
                                ""
                            else
                                "${mTelephone3Prefix.selectedCountryCodeWithPlus} ${mTelephone3Edit.text}"
                            newTippy.telephone_numbers = "$tel1Full;$tel2Full;$tel3Full"
                            newTippy.telephone_countries =
                                "${mTelephone1Prefix.selectedCountryNameCode};${mTelephone2Prefix.selectedCountryNameCode};${mTelephone3Prefix.selectedCountryNameCode};"
                            newTippy.telephone_names =
                                mTelephone1NameEdit.text.toString() + ";" + mTelephone2NameEdit.text.toString() + ";" +
                                        mTelephone3NameEdit.text.toString()

                            if (tel1Full.isEmpty() && tel2Full.isEmpty() && tel3Full.isEmpty()) {
                                Toast.makeText(
                                    mHostActivity,
                                    resources.getString(R.string.at_least_one_tel_number),
                                    Toast.LENGTH_SHORT
                                ).show()
                                return
                            }

                            // Post the new tippy to the server
                            if (NetworkUtils.isNetworkAvailable(mHostActivity)) {
                                val hostActivity = mHostActivity
                                val statusListener = hostActivity as ResultCallback
                                val url = "https://tippy.example/app/api/v2/tippys/"
                                val tippyJsonObject = JSONObject()
                                try {
                                    tippyJsonObject.put("name", newTippy.name)
                                    tippyJsonObject.put("serial_number", newTippy.serial_number)
                                    tippyJsonObject.put("mac_address", newTippy.mac_address)
                                    tippyJsonObject.put("telephone_numbers", newTippy.telephone_numbers)
                                    tippyJsonObject.put("telephone_names", newTippy.telephone_names)
                                    tippyJsonObject.put("telephone_countries", newTippy.telephone_countries)
                                    tippyJsonObject.put("avatar", newTippy.avatar)
                                } catch (e: JSONException) {

                                }
                                // TippyAddListener gets the new Tippy and the host activity, as
                                // well as the callback. The outcome is handled in onResult.
                                val request = AuthObjectPostRequest(
                                    Request.Method.POST, url, tippyJsonObject,
                                    TippyAddListener(newTippy, hostActivity, statusListener),
                                    TippyAddErrorListener(statusListener)
                                )
                                request.retryPolicy = DefaultRetryPolicy(6000, -1, 1f)
                                VolleyHelper.getInstance(mHostActivity).addToRequestQueue(request)
                                mLoadingLayout.visibility = View.VISIBLE
                            } else {
                                mHostActivity!!.runOnUiThread(TippyNoNetworkToastRunnable(this@TippyActivity))
                            }
                        }
                    }
                }

                R.id.activityTippy_searchTippy_button -> {
                        // Searching needs PermissionChecker's requirements and a non-empty serial
                        // number. The search itself starts only after the product lookup succeeds
                        // in onResult.
                        if (PermissionChecker.hasAllRequirements(mHostActivity)) {
                            if (TextUtils.isEmpty(mSerialNumberEdit.text.toString())) {
                                Toast.makeText(this@TippyActivity, resources.getString(R.string.insert_serial_number),
                                    Toast.LENGTH_SHORT).show()
                            } else {
                                fetchProduct(mSerialNumberEdit.text.toString())
                            }

                        } else {
                            Toast.makeText(this@TippyActivity,
                                resources.getString(R.string.service_not_available),
                                Toast.LENGTH_SHORT).show()
                        }
                }

                // The button is swapped for a progress bar, and status updates are paused through
                // mIsLoading. The non-cancelable dialog builder, titled with the Tippy's name, is
                // filled and shown by FirmwareUpdateCheckCallback. This branch assumes edit mode,
                // since mTippy must be non-null.
                R.id.button_checkUpdate -> {
                    setLoading(true)
                    val title = mTippy!!.name
                    val serial_number = mTippy!!.serial_number
                    val fw_ver = mTippy!!.currentFwVersion
                    val builder = AppCompatAlertDialog.Builder(mHostActivity!!, R.style.AppCompatAlertDialogStyle)
                    builder.setCancelable(false)
                    builder.setTitle(title)

                    ApiRequests.checkFirmwareUpdate(this@TippyActivity, serial_number, fw_ver,
                        FirmwareUpdateCheckCallback(this@TippyActivity, fw_ver, builder, serial_number))
                }

                R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_1_img -> {
                    pickContact(1)
                }

                R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_2_img -> {
                    pickContact(2)
                }

                R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_3_img -> {
                    pickContact(3)
                }

                R.id.activityTippy_configurationLayout_telephoneNumberContainer_remove_tel_1 -> {
                    clearTelephoneField(this@TippyActivity, 1)
                }

                R.id.activityTippy_configurationLayout_telephoneNumberContainer_remove_tel_2 -> {
                    clearTelephoneField(this@TippyActivity, 2)
                }

                R.id.activityTippy_configurationLayout_telephoneNumberContainer_remove_tel_3 -> {
                    clearTelephoneField(this@TippyActivity, 3)
                }

                R.id.activityTippy_HelpLayout -> {
                    showOptionsDialog(2)
                }

                // Deletion asks for confirmation first, and only when a network is available.
                // Continue is handled by TippyDeleteClickListener. The dialog window is sized to
                // 800 by 400 pixels.
                R.id.activityTippy_deleteTippy_button -> {
                    if (NetworkUtils.isNetworkAvailable(mHostActivity)) {
                        val builder = AppCompatAlertDialog.Builder(this@TippyActivity, R.style.AppCompatAlertDialogStyle)
                        builder.setTitle(resources.getString(R.string.delete_tippy))
                            .setMessage(resources.getString(R.string.are_you_sure))
                            .setPositiveButton(resources.getString(R.string.continue_label), TippyDeleteClickListener(this@TippyActivity))
                            .setNegativeButton(resources.getString(R.string.cancel_label),
                                NoOpClickListener(this@TippyActivity))
                        val dialog = builder.create()
                        dialog.window!!.setLayout(800, 400)
                        dialog.show()
                    } else {
                        mHostActivity!!.runOnUiThread(NoNetworkToastRunnable(this@TippyActivity))
                    }
                }

                // Tapping the preview or "take photo" opens the camera, with a permission check
                // first.
                R.id.activityTippy_configurationLayout_imagePreview, R.id.activityTippy_configurationLayout_takePhoto -> openImageChooser()

                // The trash icon resets the avatar to the "not_set" marker, so the next save sends
                // no image.
                R.id.activityTippy_configurationLayout_imagePreviewTrash -> {
                    mImagePreview.setImageResource(R.drawable.ic_placeholder_new)
                    mAvatar="not_set"
                }

                R.id.activityTippy_configurationLayout_imageFromGallery -> {
                    mImagePicker?.openGallery(mHostActivity!!)
                }
            }
        }
    }

    /**
     * Clears the number and the name of one slot and hides its remove icon. The country picker
     * keeps its selection. Indexes other than 1 to 3 do nothing.
     */
    private fun clearTelephoneField(activity: TippyActivity, index: Int) {
        when (index) {
            1 -> {
                activity.mTelephone1Edit.setText("")
                activity.mTelephone1NameEdit.setText("")
                activity.mRemoveTelephone1Button.visibility = View.GONE
            }

            2 -> {
                activity.mTelephone2Edit.setText("")
                activity.mTelephone2NameEdit.setText("")
                activity.mRemoveTelephone2Button.visibility = View.GONE
            }

            3 -> {
                activity.mTelephone3Edit.setText("")
                activity.mTelephone3NameEdit.setText("")
                activity.mRemoveTelephone3Button.visibility = View.GONE
            }
        }
    }

    fun sendLocalBroadcast(action: String) {
        val mIntent = Intent(action)
        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent)
    }

    // Sends a command for the given device to the bluetooth layer
    private fun sendBleBroadcast(action: String, serialOrMacAddress: String) {
        val mIntent = Intent(action)
        if (action == "com.tallevex.tippy.ble.SEARCH_SERIAL") {
            mIntent.putExtra("com.tallevex.tippy.ble.MAC_FOR_DEVICE_TO_CONNECT", serialOrMacAddress)
        }
        if (action == "com.tallevex.tippy.ble.REMOVE_TIPPY") {
            mIntent.putExtra("com.tallevex.tippy.ble.MAC_FOR_DEVICE_TO_REMOVE", serialOrMacAddress)
        }
        if (action == "com.tallevex.tippy.ble.START_NOTIFICATION_FOR_NEW_TIPPY") {
            mIntent.putExtra("com.tallevex.tippy.ble.MAC_FOR_DEVICE_TO_REQUEST_NOTIFY", serialOrMacAddress)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent)
    }

    override fun onPause() {
        super.onPause()

    }

    /**
     * Any dialog already shown under the "dialog" tag is removed before the new one is added, so
     * only one help dialog shows at a time. The transaction goes on the back stack.
     */
    private fun showOptionsDialog(type: Int) {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        val prev = fm.findFragmentByTag("dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)
        val newFragment = PairHelpDialog()
        val args = Bundle()
        args.putInt("type", type)
        newFragment.arguments = args

        newFragment.show(ft, "dialog")
    }

    /**
     * Called by TelephoneNumberDialog when a contact has several numbers. It uses the same slot
     * that the contacts picker was started for.
     */
    override fun onTelephoneSelected(number: String, label: String) {
        fillTelephoneEntry(mPickTargetIndex, label, number)
    }

    /**
     * Two queries are made. The picked contact row gives its _ID and HAS_PHONE_NUMBER. Then the
     * phone table is queried for rows with that CONTACT_ID. The list is empty when the row is
     * missing or HAS_PHONE_NUMBER is not "1".
     */
    private fun queryTelephoneNumbers(context: Activity?, contactUri: Uri): ArrayList<String> {
        val telephoneNumbers = ArrayList<String>()
        // getting contacts ID
        val cursor: Cursor? = context!!.contentResolver.query(contactUri, null, null, null, null)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID))
                val hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                if (hasPhoneNumber.equals("1", ignoreCase = true)) {
                    // Looping through all the phone numbers
                    try {
                        val crPhones = context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(contactId), null)
                        if (crPhones != null) {
                            while (crPhones.moveToNext()) {
                                val phone = crPhones.getString(crPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                telephoneNumbers.add(phone)
                            }
                            crPhones.close()
                        }
                    } catch (e: NullPointerException) {
                        // make sure app doesnt crash
                    }
                }
            }
            cursor.close()
        }

        return telephoneNumbers
    }

    /**
     * Returns the contact's DISPLAY_NAME, or "Contact" when the URI gives no row.
     */
    private fun queryContactName(context: Activity?, contactUri: Uri): String {
        var contactName = "Contact"
        // getting the display name
        val cursor: Cursor? = context!!.contentResolver.query(contactUri, null, null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
            }
            cursor.close()
        }

        return contactName
    }

    /**
     * Fills the slot's name and number and shows its remove icon. A number starting with "+" is
     * marked at once, because validateTelephoneNumbers refuses "+" on save. Any index outside 1 to
     * 3 falls back to slot 1.
     */
    private fun fillTelephoneEntry(index: Int, name: String, phone: String) {
        when (index) {
            1 -> {
                mTelephone1NameEdit.setText(name)
                mTelephone1Edit.setText(phone)
                mRemoveTelephone1Button.visibility = View.VISIBLE
                if (phone.substring(0, 1) == "+") {
                    mTelephone1Edit.error = resources.getString(R.string.invalid_tel_number)
                }
            }

            2 -> {
                mTelephone2NameEdit.setText(name)
                mTelephone2Edit.setText(phone)
                mRemoveTelephone2Button.visibility = View.VISIBLE
                if (phone.substring(0, 1) == "+") {
                    mTelephone2Edit.error = resources.getString(R.string.invalid_tel_number)
                }
            }

            3 -> {
                mTelephone3NameEdit.setText(name)
                mTelephone3Edit.setText(phone)
                mRemoveTelephone3Button.visibility = View.VISIBLE
                if (phone.substring(0, 1) == "+") {
                    mTelephone3Edit.error = resources.getString(R.string.invalid_tel_number)
                }
            }

            else -> {
                mTelephone1NameEdit.setText(name)
                mTelephone1Edit.setText(phone)
                mRemoveTelephone1Button.visibility = View.VISIBLE
                if (phone.substring(0, 1) == "+") {
                    mTelephone1Edit.error = resources.getString(R.string.invalid_tel_number)
                }
            }
        }
    }

    /**
     * Slots are checked in order and only the first failure is marked. A slot fails if it holds
     * fewer than 3 characters or a "+" (the country code comes from the picker and is put in front
     * on save), or if it has a name but no number.
     */
    private fun validateTelephoneNumbers(): Boolean {
        // The name-without-number case puts its error on the number field, not on the name field.
        if (!TextUtils.isEmpty(mTelephone1Edit.text.toString()) && mTelephone1Edit.text.length < 3 || mTelephone1Edit.text.toString()
                .contains("+")
        ) {
            mTelephone1Edit.error = resources.getString(R.string.invalid_tel_number)
            return false
        } else if (!TextUtils.isEmpty(mTelephone1NameEdit.text.toString()) && TextUtils.isEmpty(mTelephone1Edit.text.toString())) {
            mTelephone1Edit.error = resources.getString(R.string.invalid_tel_number)
            return false
        } else if (!TextUtils.isEmpty(mTelephone2Edit.text.toString()) && mTelephone2Edit.text.length < 3 || mTelephone2Edit.text.toString()
                .contains("+")
        ) {
            mTelephone2Edit.error = resources.getString(R.string.invalid_tel_number)
            return false
        } else if (!TextUtils.isEmpty(mTelephone2NameEdit.text.toString()) && TextUtils.isEmpty(mTelephone2Edit.text.toString())) {
            mTelephone2Edit.error = resources.getString(R.string.invalid_tel_number)
            return false
        } else if (!TextUtils.isEmpty(mTelephone3Edit.text.toString()) && mTelephone3Edit.text.length < 3 || mTelephone3Edit.text.toString()
                .contains("+")
        ) {
            mTelephone3Edit.error = resources.getString(R.string.invalid_tel_number)
            return false
        } else if (!TextUtils.isEmpty(mTelephone3NameEdit.text.toString()) && TextUtils.isEmpty(mTelephone3Edit.text.toString())) {
            mTelephone3Edit.error = resources.getString(R.string.invalid_tel_number)
            return false
        }
        return true
    }

    /**
     * Checks each slot in order and marks only the first failure. A number needs a name. A name
     * must pass AppUtils.containsInvalidCharacters and must not contain ";", since ";" separates
     * the saved fields.
     */
    private fun validateContactNames(): Boolean {
        if (!TextUtils.isEmpty(mTelephone1Edit.text.toString()) && TextUtils.isEmpty(mTelephone1NameEdit.text.toString())) {
            mTelephone1NameEdit.error = resources.getString(R.string.contact_name_empty)
            return false
        } else if (AppUtils.containsInvalidCharacters(mTelephone1NameEdit.text.toString()) ||
            mTelephone1NameEdit.text.toString().contains(";")
        ) {
            mTelephone1NameEdit.error = resources.getString(R.string.invalid_contact_name)
            return false
        } else if (!TextUtils.isEmpty(mTelephone2Edit.text.toString()) && TextUtils.isEmpty(mTelephone2NameEdit.text.toString())) {
            mTelephone2NameEdit.error = resources.getString(R.string.contact_name_empty)
            return false
        } else if (AppUtils.containsInvalidCharacters(mTelephone2NameEdit.text.toString()) ||
            mTelephone2NameEdit.text.toString().contains(";")
        ) {
            mTelephone2NameEdit.error = resources.getString(R.string.invalid_contact_name)
            return false
        } else if (!TextUtils.isEmpty(mTelephone3Edit.text.toString()) && TextUtils.isEmpty(mTelephone3NameEdit.text.toString())) {
            mTelephone3NameEdit.error = resources.getString(R.string.contact_name_empty)
            return false
        } else if (AppUtils.containsInvalidCharacters(mTelephone3NameEdit.text.toString()) ||
            mTelephone3NameEdit.text.toString().contains(";")
        ) {
            mTelephone3NameEdit.error = resources.getString(R.string.invalid_contact_name)
            return false
        }
        return true
    }

    /**
     * From API 23 on, the camera opens only with both CAMERA and WRITE_EXTERNAL_STORAGE granted.
     * Otherwise it asks for both with code 2 and opens the camera from onRequestPermissionsResult.
     */
    private fun openImageChooser() {
        if (Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
        } else {
            mImagePicker?.openCameraForImage(this)
        }
    }

    /**
     * Decides which of the broken-device notice and the update button is visible. A broken Tippy
     * shows the notice unless its serial number starts with "00", and never the update button;
     * with an empty serial number, nothing changes. A working Tippy shows the update button only
     * when connected and in edit mode.
     */
    private fun applyTippyStatus(connected: Boolean) {
        val tippy = mTippy
        if (tippy != null && !mIsLoading) {
            if (tippy.isBroken) {
                if (!TextUtils.isEmpty(tippy.serial_number)) {

                    if (!tippy.serial_number.startsWith("00")) {
                        mBrokenDeviceContainer.visibility = View.VISIBLE
                    } else {
                        mBrokenDeviceContainer.visibility = View.GONE
                    }
                    mUpdateContainer.visibility = View.GONE
                }
            } else {
                mBrokenDeviceContainer.visibility = View.GONE
                if (!connected) {
                    mUpdateContainer.visibility = View.GONE
                } else {
                    if (mIsExistingTippy) {
                        mUpdateContainer.visibility = View.VISIBLE
                        mCheckUpdateButton.setText(R.string.tippy_button_update)
                    }
                }
            }
        }
    }

    /**
     * Public, so it can be called from outside this class. Setting loading to true hides the
     * update button behind a progress bar and blocks applyTippyStatus until loading is set to
     * false again.
     */
    fun setLoading(loading: Boolean) {
        mIsLoading = loading
        if (loading) {
            mCheckUpdateButton.visibility = View.GONE
            mCheckUpdateProgress.visibility = View.VISIBLE
        } else {
            mCheckUpdateButton.visibility = View.VISIBLE
            mCheckUpdateProgress.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        // The first press only shows a toast and the second leaves the screen. The count is
        // not time-limited, so any later press exits.
        if (mBackPressCount == 1) {
            finish()
            mBackPressCount = 0
        } else {
            mBackPressCount++
            Toast.makeText(mHostActivity, resources.getString(R.string.press_again_to_exit),
                Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * The class's simple name, "TippyActivity".
         */
        @JvmField val TAG = TippyActivity::class.java.simpleName
    }
}
