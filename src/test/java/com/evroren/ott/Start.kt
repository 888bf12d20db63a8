package com.evroren.ott

import android.view.KeyEvent
import com.evroren.ott.ui.LoginActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: starts the stand-in panel, then the app from its launcher on a TV
 * screen, and plays the remote's inputs given in -Dsteps (separated by ';'):
 *   type:<view id>=<text>   click:<view id>   longclick:<view id>   pick:<dialog list item>
 *   key:<DPAD_DOWN|DPAD_CENTER|BACK|MENU|0-9|CHANNEL_UP|...>   back   wait:<ms>   shot
 * "{panel}" in a step stands for the stand-in's address. After each step the screen is written
 * as target/screens/NN.png and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    companion object {
        // before the app is created: its start reads the config URL
        @BeforeClass @JvmStatic fun standIn() { StandIn.base }
    }

    @Test
    fun run() {
        val d = Driver()
        val steps = System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        d.launch(LoginActivity::class.java).settle(3000)
        show(d, 0, "start")
        steps.forEachIndexed { n, raw ->
            val step = raw.replace("{panel}", StandIn.base)
            val verb = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            when (verb) {
                "type" -> d.type(arg.substringBefore('='), arg.substringAfter('='))
                "click" -> d.click(arg)
                "longclick" -> d.longClick(arg)
                "pick" -> d.pick(arg.toInt())
                "key" -> d.key(KeyEvent.keyCodeFromString("KEYCODE_$arg"))
                "back" -> d.back()
                "wait" -> d.settle(arg.toLong())
                "shot" -> Unit
                else -> error("unknown step $step")
            }
            d.settle(2000)
            show(d, n + 1, step)
        }
    }

    private fun show(d: Driver, n: Int, step: String) {
        val file = File("target/screens/%02d.png".format(n))
        d.screenshot(file)
        println("== $n $step -> ${d.top.javaClass.simpleName} ($file)")
        d.external.forEach { println("   external: $it ${it.extras?.keySet()}") }
        d.external.clear()
        d.texts().forEach { println("   $it") }
    }
}
