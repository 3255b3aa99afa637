package kz.cyratec.driver.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kz.cyratec.driver.databinding.ActivityBatteryHelpBinding
import kz.cyratec.driver.util.Vendor

/**
 * Показывает что именно сделать на этом
 * конкретном телефоне (Vendor) и кнопками открывает нужные системные настройки.
 */
class BatteryHelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityBatteryHelpBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Подсказка зависит от производителя телефона
        b.vendorText.setText(Vendor.helpTextRes())

        // Both buttons pass this activity to Vendor, which picks the settings screen for the
        // phone's manufacturer.
        b.reqIgnoreBtn.setOnClickListener { Vendor.requestIgnoreBatteryOptimizations(this) }
        b.autostartBtn.setOnClickListener { Vendor.openAutostartSettings(this) }
        // Nothing is saved here; finishing just returns to the previous screen.
        b.doneBtn.setOnClickListener { finish() }
    }
}
