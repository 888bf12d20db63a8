/*
 * Runs the profile dialogs: a picker that switches the active profile, and a management list for
 * adding, renaming, toggling Kids mode and deleting. When parental control is enabled, leaving a
 * Kids profile for a regular one needs the parental PIN, and so does opening management from a
 * Kids profile. Switches, and deletes or Kids toggles that touch the active profile, call
 * onSwitched so the caller can reload. After each management action the list is rebuilt through
 * showManage, so it shows fresh data.
 */
package com.evroren.ott.ui

import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evroren.ott.data.Parental
import com.evroren.ott.data.Profiles

/** Profile switching and management. */
object ProfileUi {

    fun pick(a: AppCompatActivity, onSwitched: () -> Unit) {
        val all = Profiles.all(a)
        val cur = Profiles.current(a)
        // The active profile gets a check mark and the others are padded to line up. The extra
        // last entry opens management, so its index equals all.size.
        val names = all.map { (if (it.id == cur.id) "✓  " else "      ") + it.name +
            if (it.kids) "  (Kids)" else "" } + "      Manage profiles…"

        AlertDialog.Builder(a).setTitle("Who's watching?")
            .setItems(names.toTypedArray()) { _, idx ->
                if (idx == all.size) { manage(a, onSwitched); return@setItems }
                val chosen = all[idx]
                // Choosing the profile that is already active closes the dialog with no switch and
                // no callback.
                if (chosen.id == cur.id) return@setItems
                // Leaving a Kids profile for a regular one needs the PIN
                if (cur.kids && !chosen.kids && Parental.enabled(a)) {
                    // Only a correct PIN switches and fires onSwitched. A wrong one just shows a
                    // toast, posted through runOnUiThread.
                    Ui.askPin(a, "Enter parental PIN to leave ${cur.name}") { pin ->
                        if (Parental.check(a, pin)) { Profiles.switchTo(a, chosen.id); onSwitched() }
                        else a.runOnUiThread { Toast.makeText(a, "Wrong PIN", Toast.LENGTH_SHORT).show() }
                    }
                } else { Profiles.switchTo(a, chosen.id); onSwitched() }
            }.show()
    }

    /** Manage profiles — while in a Kids profile with parental control on, this needs the PIN. */
    fun manage(a: AppCompatActivity, onSwitched: () -> Unit) {
        // Outside a Kids profile, or with parental control off, the list opens straight away.
        if (Profiles.isKids(a) && Parental.enabled(a)) {
            Ui.askPin(a, "Enter parental PIN") { pin ->
                if (Parental.check(a, pin)) showManage(a, onSwitched)
                else Toast.makeText(a, "Wrong PIN", Toast.LENGTH_SHORT).show()
            }
        } else showManage(a, onSwitched)
    }

    private fun showManage(a: AppCompatActivity, onSwitched: () -> Unit) {
        val all = Profiles.all(a)
        val names = all.map { it.name + if (it.kids) "  (Kids)" else "" } + "+  Add a profile"
        AlertDialog.Builder(a).setTitle("Profiles")
            .setItems(names.toTypedArray()) { _, idx ->
                if (idx == all.size) { edit(a, null) { showManage(a, onSwitched) }; return@setItems }
                val p = all[idx]
                // The when below dispatches on these exact labels, so any wording change must be
                // made in both places. Both Kids-toggle labels reach its else branch.
                val options = mutableListOf("Rename",
                    if (p.kids) "Make it a regular profile" else "Make it a Kids profile")
                // Delete is offered only for profiles whose id is not 0.
                if (p.id != 0) options += "Delete"

                AlertDialog.Builder(a).setTitle(p.name)
                    .setItems(options.toTypedArray()) { _, o ->
                        when (options[o]) {
                            "Rename" -> edit(a, p) { showManage(a, onSwitched) }
                            "Delete" -> AlertDialog.Builder(a)
                                .setTitle("Delete ${p.name}?")
                                .setMessage("Its favourites, history and watched marks will be removed.")
                                .setPositiveButton("Delete") { _, _ ->
                                    val wasCurrent = Profiles.current(a).id == p.id
                                    // wasCurrent is read before deleting, so it reflects the
                                    // profile that was active when Delete was pressed.
                                    Profiles.delete(a, p.id)
                                    if (wasCurrent) onSwitched()
                                    showManage(a, onSwitched)
                                }
                                .setNegativeButton("Cancel", null).show()
                            else -> { // toggle Kids
                                // Keeps the name and flips only the Kids flag.
                                Profiles.update(a, p.id, p.name, !p.kids)
                                // The active profile's own Kids flag just changed
                                if (Profiles.current(a).id == p.id) onSwitched()
                                showManage(a, onSwitched)
                            }
                        }
                    }.show()
            }
            .setNegativeButton("Close", null).show()
    }

    /**
     * A null p means creating a profile: Regular and Kids buttons choose the flag, and a blank
     * name falls back to "Profile" or "Kids". Otherwise Save keeps the Kids flag and falls back to
     * the old name. done runs only from those buttons, never on Cancel.
     */
    private fun edit(a: AppCompatActivity, p: Profiles.Profile?, done: () -> Unit) {
        val input = EditText(a).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setText(p?.name ?: "")
            hint = "Name"
        }
        // setPadding takes raw pixels, so the margin around the field changes with screen density.
        val box = LinearLayout(a).apply { setPadding(48, 16, 48, 0); addView(input) }
        val builder = AlertDialog.Builder(a)
            .setTitle(if (p == null) "New profile" else "Rename ${p.name}")
            .setView(box).setNegativeButton("Cancel", null)
        if (p == null) {
            builder.setPositiveButton("Regular") { _, _ ->
                Profiles.add(a, input.text.toString().trim().ifBlank { "Profile" }, false); done()
            }
            builder.setNeutralButton("Kids") { _, _ ->
                Profiles.add(a, input.text.toString().trim().ifBlank { "Kids" }, true); done()
            }
        } else {
            builder.setPositiveButton("Save") { _, _ ->
                Profiles.update(a, p.id, input.text.toString().trim().ifBlank { p.name }, p.kids); done()
            }
        }
        builder.show()
    }
}
