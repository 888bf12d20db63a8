package com.evroren.ott

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** The views of type [c] in this tree, this one first, in drawing order. */
fun <T : View> View.all(c: Class<T>): List<T> =
    (if (c.isInstance(this)) listOf(c.cast(this)) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(c) } } ?: emptyList())

/** The first view of type [c] in this tree that passes [test]. */
fun <T : View> View.find(c: Class<T>, test: (T) -> Boolean = { true }): T? = all(c).firstOrNull(test)

/** Starts the stand-in panel in stubs/ once per test JVM and points the app's config URL at it. */
object StandIn {
    val base: String by lazy {
        val port = System.getProperty("ott.panel.port") ?: run {
            val free = ServerSocket(0).use { it.localPort }.toString()
            start(free.toInt(), File("stubs"))
            System.setProperty("ott.panel.port", free)
            free
        }
        System.setProperty("ott.config.url", "http://127.0.0.1:$port/app/config.json")
        "http://127.0.0.1:$port"
    }

    /** Starts a stand-in on [port] serving the data folder [dir]; returns once it listens. */
    fun start(port: Int, dir: File): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/Panel.java", "$port", dir.path).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        while (true) {
            val line = out.readLine() ?: error("stand-in panel did not start")
            if (line.startsWith("listening")) break
        }
        Thread { out.forEachLine { if (System.getProperty("ott.panel.log") != null) println("panel: $it") } }
            .apply { isDaemon = true }.start()
        return p
    }

    /** Writes the config a stand-in of [ownConfig] serves: stubs/config.json with [set] changed. */
    fun config(dir: File, vararg set: Pair<String, Any>) = File(dir, "config.json").writeText(
        org.json.JSONObject(File("stubs/config.json").readText()).apply { set.forEach { put(it.first, it.second) } }.toString()
    )

    /**
     * For a test class that varies the config: a second stand-in serving a temp copy of stubs/,
     * with the app's config URL pointed at it. The class rewrites the returned folder's
     * config.json. Call it before the app first reads BuildConfig (in @BeforeClass).
     */
    fun ownConfig(): File {
        val (dir, address) = copy()
        System.setProperty("ott.config.url", "$address/app/config.json")
        return dir
    }

    /** A second stand-in serving a temp copy of stubs/, changed by [edit] before it starts; its folder and address. */
    fun copy(edit: (File) -> Unit = {}): Pair<File, String> {
        base
        val dir = kotlin.io.path.createTempDirectory("standin").toFile()
        for (f in listOf("panel.json", "config.json")) File("stubs", f).copyTo(File(dir, f))
        edit(dir)
        val port = ServerSocket(0).use { it.localPort }
        start(port, dir)
        return dir to "http://127.0.0.1:$port"
    }
}

/**
 * Drives the app as a user does with a remote: starts activities the way the system would,
 * follows the ones the app starts, and idles the main looper while the app's work finishes.
 */
class Driver {
    val stack = ArrayList<ActivityController<out Activity>>()
    val external = ArrayList<Intent>()
    val top: Activity get() = stack.last().get()

    init { StandIn.base }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): Driver {
        val i = (intent ?: Intent()).setClass(RuntimeEnvironment.getApplication(), cls)
        stack.lastOrNull()?.pause()?.stop()
        stack.add(Robolectric.buildActivity(cls, i).setup())
        return settle(300)
    }

    /** Runs the main looper for [ms], following activity starts and finishes. */
    fun settle(ms: Long = 1500): Driver {
        val end = System.currentTimeMillis() + ms
        do {
            // the main looper's clock moves on with real time, so delayed posts and delay() run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            follow()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return this
    }

    /** Idles until [done] holds, failing after [ms]. */
    fun until(ms: Long = 30000, done: Driver.() -> Boolean): Driver {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; screen shows:\n" + texts().joinToString("\n") }
            settle(50)
        }
        return this
    }

    private fun follow() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Robolectric hands the started intents back last first; start them in the order given
        for (next in generateSequence { app.nextStartedActivity }.toList().asReversed()) {
            val cls = next.component?.className
            if (cls == null || !cls.startsWith("com.evroren.ott")) { external.add(next); continue }
            @Suppress("UNCHECKED_CAST")
            launch(Class.forName(cls) as Class<Activity>, next)
        }
        while (stack.size > 0 && top.isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.lastOrNull()?.restart()?.resume()
        }
    }

    fun id(name: String): Int = top.resources.getIdentifier(name, "id", top.packageName)
        .takeIf { it != 0 } ?: top.resources.getIdentifier(name, "id", "android")

    fun view(name: String): View {
        val id = id(name)
        dialog()?.findViewById<View>(id)?.let { return it }
        return top.findViewById(id) ?: error("no view $name on ${top.javaClass.simpleName}")
    }

    fun type(name: String, text: String) = apply { (view(name) as EditText).setText(text) }
    fun click(name: String) = apply { check(view(name).performClick()) { "$name took no click" } }.settle()
    fun longClick(name: String) = apply { view(name).performLongClick() }.settle()

    /** Picks item [index] of the list in the dialog on screen. */
    fun pick(index: Int) = apply {
        val list = dialog()!!.window!!.decorView.find(ListView::class.java)!!
        list.performItemClick(list.getChildAt(index), index, list.adapter.getItemId(index))
    }.settle()

    fun key(code: Int, ms: Long = 1500) = apply {
        val target = dialog() ?: top
        target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }.settle(ms)

    fun text(name: String) = (view(name) as TextView).text.toString()

    /** Item [pos] of [rv], scrolled to and laid out. */
    fun row(rv: RecyclerView, pos: Int): View {
        rv.scrollToPosition(pos)
        until { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }
    fun row(list: String, pos: Int) = row(view(list) as RecyclerView, pos)

    fun back() = apply {
        dialog()?.let { it.onBackPressed(); return@apply }
        key(KeyEvent.KEYCODE_BACK)
    }.settle()

    /** Signs in through the launcher against the stand-in and waits for the home screen. */
    fun signIn(user: String = "demo", server: String = StandIn.base): Driver {
        launch(com.evroren.ott.ui.LoginActivity::class.java)
        type("etServer", server); type("etUser", user); type("etPass", user); click("btnSignIn")
        return until(30000) { top is com.evroren.ott.ui.ModernHomeActivity || top is com.evroren.ott.ui.HomeActivity }
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts a user sees: the activity's, then those of a dialog on top. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        collect(top.window.decorView, out)
        dialog()?.window?.decorView?.let { collect(it, out) }
        return out
    }

    fun shows(text: String) = texts().any { text in it }

    /** The texts shown under [root]. */
    fun texts(root: View): List<String> = ArrayList<String>().also { collect(root, it) }

    private fun collect(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }


    /** Writes the screen, with a dialog drawn over it, as a PNG. */
    fun screenshot(file: File) {
        val root = top.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        dialog()?.window?.decorView?.let { d ->
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
