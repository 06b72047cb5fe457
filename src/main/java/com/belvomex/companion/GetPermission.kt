/*
 * Asks the user for either the Bluetooth or the fine-location permission group, chosen by the
 * error code in the launching intent, and hands the outcome back as an activity result. onCreate
 * either shows an explanation screen or requests at once. The system's reply arrives in
 * onRequestPermissionsResult, which counts denials in shared preferences, may broadcast a service
 * start, sets the result and finishes. onResume covers a return from the app settings page: if the
 * group is fully granted by then, it feeds a synthetic all-granted reply through that same path.
 * The stored denial count decides whether the button asks again or opens settings.
 */
package com.belvomex.companion

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.belvomex.capture.StartService

import kotlin.math.absoluteValue

class GetPermission : AppCompatActivity() {
    /**
     * Per-permission counter written by setDoNotAskAgain. A value of 2 or more is read as prompts
     * being blocked.
     */
    private val doNotAskAgainPrefs by lazy {
        getSharedPreferences("PermissionsDoNotAskAgain", Context.MODE_PRIVATE)
    }

    private val bluetoothPermissions = arrayOf(
        "android.permission.BLUETOOTH_CONNECT",
        "android.permission.BLUETOOTH_SCAN"
    )

    private val locationPermissionRequest = object : PermissionRequest {
        override val errorCode: Long = -96L
        override val permissions: Array<String> = arrayOf(ACCESS_FINE_LOCATION)
    }

    private val bluetoothPermissionRequest = object : PermissionRequest {
        override val errorCode: Long = -99L
        override val permissions: Array<String> = bluetoothPermissions
    }

    private val permissionRequests = arrayOf(
        bluetoothPermissionRequest,
        locationPermissionRequest
    )

    private fun allPermissionsGranted(request: PermissionRequest): Boolean {
        return request.permissions.all { permission ->
            ContextCompat.checkSelfPermission(
                this,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Reads only the first permission's count, so for Bluetooth only the BLUETOOTH_CONNECT entry
     * matters. Example: two denials store 1 and then 2, and 2 >= 2 returns true. An empty
     * permission list returns false.
     */
    private fun getDoNotAskAgain(request: PermissionRequest): Boolean {
        return request.permissions
            .firstOrNull()?.let { doNotAskAgainPrefs.getInt(it, 0) >= 2 }
            ?: false
    }

    /**
     * Defaults to 0, which matches neither request, so onCreate and onResume then do nothing.
     */
    private fun getErrorCode(): Long {
        return intent.getLongExtra("EXTRA_ERROR_CODE", 0L)
    }

    private fun getShowRationale(): Boolean {
        return intent.getBooleanExtra("Show UI", true)
    }

    private fun openPermissionsSettings() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${packageName}")
        )
        startActivity(intent)
    }

    /**
     * Compares absolute values, so both 99 and -99 select the Bluetooth group.
     */
    private fun permissionsForError(errorCode: Long): PermissionRequest? {
        return permissionRequests.firstOrNull { permissionRequest ->
            permissionRequest.errorCode.absoluteValue == errorCode.absoluteValue
        }
    }

    private fun permissionsForRequest(requestCode: Int): PermissionRequest? {
        return permissionRequests.firstOrNull { permissionRequest ->
            permissionRequest.requestCode == requestCode
        }
    }

    private fun request(request: PermissionRequest) {
        ActivityCompat.requestPermissions(
            this,
            request.permissions,
            request.requestCode
        )
    }

    private fun requestCodeFor(errorCode: Long): Int {
        return errorCode.absoluteValue.toInt()
    }

    /**
     * Builds a reply of zeros, the value of PERMISSION_GRANTED, one for each permission. It routes
     * that reply through onRequestPermissionsResult, so the result is set and the activity
     * finishes just as for a real grant.
     */
    private fun sendAllGrantedResult(request: PermissionRequest) {
        onRequestPermissionsResult(
            request.requestCode,
            request.permissions,
            request.permissions.map { 0 }.toIntArray()
        )
    }

    private fun setDoNotAskAgain(request: PermissionRequest) {
        with(doNotAskAgainPrefs.edit()) {
            request.permissions.forEach { permission ->
                val result = if (SDK_INT >= 23) {
                    checkSelfPermission(permission)
                } else {
                    PackageManager.PERMISSION_GRANTED
                }
                // A denial adds one to the stored count, and any other state stores 1. After a
                // grant, the next denial lifts the count to 2, which already reads as blocked.
                if (result == PackageManager.PERMISSION_DENIED) {
                    putInt(
                        permission,
                        doNotAskAgainPrefs.getInt(permission, 0) + 1
                    )
                } else {
                    putInt(
                        permission,
                        1
                    )
                }
            }
            // apply writes to disk in the background, but the in-memory values are visible to
            // getDoNotAskAgain at once.
            apply()
        }
    }

    private fun updateUi(request: PermissionRequest) {
        val title = findViewById<TextView>(R.id.get_permission__title)
        val description = findViewById<TextView>(R.id.get_permission__description)
        val img = findViewById<ImageView>(R.id.get_permission__img)
        val btn = findViewById<Button>(R.id.get_permission__btn)
        val ui = listOf(
            title,
            description,
            img,
            btn
        )
        // when compares against the two request objects. Any other request hides the title, text,
        // image and button.
        when (request) {
            bluetoothPermissionRequest -> {
                title.setText(R.string.get_permissions__bluetooth__title)
                description.setText(R.string.get_permissions__bluetooth__description)
                // When the count reads as blocked, the button opens the app's settings page.
                // Otherwise it calls request to show the system dialog again.
                if (getDoNotAskAgain(request)) {
                    img.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_bluetooth_permission__soldering_iron_24x24
                        )
                    )
                    btn.setText(R.string.get_permissions__go_to_settings__btn)
                    ui.forEach { it.visibility = View.VISIBLE }
                    btn.setOnClickListener {
                        openPermissionsSettings()
                    }
                } else {
                    img.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_bluetooth_permission__tool_box_24x24
                        )
                    )
                    btn.setText(R.string.get_permissions__bluetooth__btn)
                    ui.forEach { it.visibility = View.VISIBLE }
                    btn.setOnClickListener {
                        request(request)
                    }
                }
            }
            locationPermissionRequest -> {
                title.setText(R.string.get_permissions__location__title)
                description.setText(R.string.get_permissions__location__description)
                if (getDoNotAskAgain(request)) {
                    img.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_location_permission__soldering_iron_24x24
                        )
                    )
                    btn.setText(R.string.get_permissions__go_to_settings__btn)
                    ui.forEach { it.visibility = View.VISIBLE }
                    btn.setOnClickListener {
                        openPermissionsSettings()
                    }
                } else {
                    img.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_location_permission__tool_box_24x24
                        )
                    )
                    btn.setText(R.string.get_permissions__location__btn)
                    ui.forEach { it.visibility = View.VISIBLE }
                    btn.setOnClickListener {
                        request(request)
                    }
                }
            }
            else -> {
                ui.forEach { it.visibility = View.INVISIBLE }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_permission)
        // An unmatched error code leaves the empty layout on screen without requesting anything.
        permissionsForError(getErrorCode())?.let { permissionsRequest ->
            // Show the explanation UI when asked for, or when the permission
            // has already been denied twice (or more); otherwise request it
            // directly
            if (getShowRationale() || getDoNotAskAgain(permissionsRequest)) {
                updateUi(permissionsRequest)
            } else {
                request(permissionsRequest)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Replies whose request code matches neither group are ignored, and the activity stays
        // open.
        val permissionRequest = permissionsForRequest(requestCode) ?: return
        // Counting runs before the result is built, and it reads the current permission state
        // rather than grantResults.
        setDoNotAskAgain(permissionRequest)
        val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // Sends the start broadcast once if the reply names any Bluetooth permission, whatever the
        // grant results say.
        for (permission in permissions) {
            if (bluetoothPermissions.contains(permission)) {
                Log.i("App", "Permission granted. Starting service")
                sendBroadcast(StartService.createStartServiceIntent(this))
                break
            }
        }
        val data = Intent().apply {
            // 0 only if this reply is not empty (a cancelled dialog answers none) and every
            // permission in it was granted, otherwise -1; the activity result is always RESULT_OK.
            putExtra("EXTRA_GRANT_RESULT", if (allGranted) 0 else -1)
            putExtra("EXTRA_ERROR_CODE", permissionRequest.errorCode)
        }
        // The caller reads the outcome from EXTRA_GRANT_RESULT. EXTRA_ERROR_CODE tells it which
        // group was asked, carrying the stored negative code.
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and again on return from the dialog or from settings. If the whole
        // group is already granted, it finishes with a granted result even when the explanation
        // screen is showing.
        permissionsForError(getErrorCode())?.let { permissionsRequest ->
            if (allPermissionsGranted(permissionsRequest)) {
                sendAllGrantedResult(permissionsRequest)
            }
        }
    }
}
