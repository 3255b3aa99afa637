/*
 * Validates the phone, code and consent inputs, then calls ApiClient.authDriver on the IO
 * dispatcher. On success it saves the token, driver name and plate through TokenStore, opens
 * MainActivity and closes itself. A 401 maps to the auth-error toast, while any other API code or
 * an IOException maps to the network-error toast. setBusy brackets the request so the button stays
 * disabled until it ends.
 */
package kz.cyratec.driver.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.cyratec.driver.R
import kz.cyratec.driver.api.ApiClient
import kz.cyratec.driver.data.TokenStore
import kz.cyratec.driver.databinding.ActivityLoginBinding

class LoginActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, so doLogin and setBusy must not run before onCreate.
     */
    private lateinit var b: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.loginBtn.setOnClickListener { doLogin() }
    }

    private fun doLogin() {
        val phone = b.phoneInput.text.toString().trim()
        val code = b.codeInput.text.toString().trim()

        if (phone.isEmpty() || code.isEmpty()) {
            toast(R.string.login_error_fields); return
        }
        if (!b.consentCheck.isChecked) {
            toast(R.string.login_error_consent); return
        }

        setBusy(true)
        // lifecycleScope cancels this coroutine if the activity is destroyed mid-request.
        lifecycleScope.launch {
            try {
                val data = withContext(Dispatchers.IO) {
                    ApiClient.authDriver(this@LoginActivity, phone, code, true)
                }
                TokenStore.save(this@LoginActivity, data.token, data.driverName, data.plate)
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            } catch (e: ApiClient.ApiException) {
                // For example, a 500 response shows error_network, not login_error_auth.
                toast(if (e.code == 401) R.string.login_error_auth else R.string.error_network)
            } catch (e: IOException) {
                toast(R.string.error_network)
            } finally {
                // Runs on every path, so the button is re-enabled after any failure.
                setBusy(false)
            }
        }
    }

    private fun setBusy(busy: Boolean) {
        b.loginBtn.isEnabled = !busy
        b.loginProgress.visibility = if (busy) View.VISIBLE else View.GONE
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_LONG).show()
}
