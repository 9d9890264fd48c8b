/*
 * Drives the launcher's home screen, from server version checks to game start. Unless the "UPDATE"
 * extra is set, it fetches the latest APK info. A version different from the installed one hands
 * off to LoadApkActivity, and a matching one leads to fetching the game file info, saving it and
 * starting ObjectFileCheck. The first and last name fields are normalized and saved together as
 * one nickname. Play either starts the game at once, or polls the file check state and then starts
 * the game or opens LoadGameActivity. All flags are read and written on the main thread, through
 * LiveData observers, main-looper handlers and click and text listeners.
 */
package com.solrinia.launcher.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import com.solrinia.game.GTASA
import com.solrinia.game.R
import com.solrinia.game.databinding.LauncherHomeActivityBinding
import com.solrinia.launcher.common.BaseActivity
import com.solrinia.launcher.common.EasyAnimation
import com.solrinia.launcher.data.GameFileInfo
import com.solrinia.launcher.data.LastApkFileInfo
import com.solrinia.launcher.model.ObjectFileCheck
import com.solrinia.launcher.storage.Storage
import com.solrinia.launcher.ui_utils.LauncherLoader
import com.solrinia.launcher.utils.SettingsManager
import com.solrinia.launcher.utils.SystemUtils
import com.solrinia.launcher.utils.toStringJson
import com.solrinia.launcher.web.LauncherApi
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The binding is inflated through the base class, which also receives false. replaceActivity comes
 * from the base class.
 */
class HomeActivity : BaseActivity<LauncherHomeActivityBinding>(
    LauncherHomeActivityBinding::inflate, false
) {
    /**
     * Filled from the getLastApkInfo response body. Its observer passes every non-null value to
     * processApk.
     */
    private val lastApkFileInfo = MutableLiveData<LastApkFileInfo>()
    /**
     * Registered in onCreate before checkAndRequestPermissions uses it. AndroidX requires
     * registration before the activity starts, and a lateinit read before assignment throws.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private val awaitForAllPermission = MutableLiveData<Boolean>()
    /**
     * Starts as null so the observer does nothing until getLastGameInfo posts a body.
     */
    private val gameFileInfo = MutableLiveData<GameFileInfo?>(null)
    /**
     * Created on the first updateLoader call and then retitled by later calls.
     */
    private var launcherLoader : LauncherLoader? = null

    private var isNicknameValid = false
    /**
     * Set true when game file info arrives, or at once when the "UPDATE" extra is set. Until then
     * Play only shows the loader.
     */
    private var isAPILoaded = false
    private var isNeedUpdate = false
    /**
     * Blocks processApk from handling a second APK info while one is being handled.
     */
    private var isApkProcessed = false

    /**
     * Bound to the main looper, so the polling runnable runs on the same thread as the click
     * handlers and observers that share these flags.
     */
    private val fileCheckHandler = Handler(Looper.getMainLooper())
    // Polls the file check state every second until it has completed
    private val fileCheckRunnable = object : Runnable {
        override fun run() {
            if (!isFileCheckCompleted) {
                checkFileCheckResult()
                // The repost happens even on the pass that completes the check, because
                // checkFileCheckResult sets the flag and removes callbacks before this line runs.
                // The flag check then stops the following run.
                fileCheckHandler.postDelayed(this, 1000)
            }
        }
    }
    /**
     * Reset to false on each Play press that takes the file-check path.
     */
    private var isFileCheckCompleted = false
    private lateinit var settingsManager: SettingsManager
    /**
     * Below API 33 the storage read and write permissions are requested as well; from API 33 on
     * only RECORD_AUDIO is requested.
     */
    private val permissions =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            listOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).toTypedArray()
        } else {
            listOf(
                Manifest.permission.RECORD_AUDIO
            ).toTypedArray()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.extras?.let {
            // getBoolean yields false when the key is absent, so a plain launch takes the
            // server-check path.
            isNeedUpdate = it.getBoolean("UPDATE")
        }
        // Runs on every creation, before any download info is fetched.
        Storage.clearDownloadFiles(this)
        if (!isNeedUpdate) {
            getLastApkInfo()
        }else{
            // With the "UPDATE" extra set there is no server query, so the API is treated as
            // loaded and Play goes straight to the name check.
            isAPILoaded = true
        }
        lastApkFileInfo.observe(this) {
            if (it == null) return@observe
            processApk(it)
        }
        // Saves the info before starting the service, then unblocks Play and removes the loader.
        gameFileInfo.observe(this) {
            if (it == null) return@observe
            Storage.saveGameFileInfo(this, it)
            ObjectFileCheck.startService(this)
            isAPILoaded = true
            launcherLoader?.destroyLoader()

        }
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            permissions.entries.forEach {
                val isGranted = it.value
                // The flag becomes true if any one entry in the result is granted. It becomes false
                // only when every requested permission is denied; an interrupted request (an empty
                // result) sets nothing.
                if (isGranted) awaitForAllPermission.value = true
            }
            if (permissions.isNotEmpty() && awaitForAllPermission.value != true) awaitForAllPermission.value = false
        }
        // The flag has no value until the permissions are known: checkAndRequestPermissions sets it
        // to true at once when nothing is missing, else the user's answer sets it. The process exits
        // with code 9 when every requested permission was denied.
        awaitForAllPermission.observe(this) {
            // Fires only once a value is set: false from the permission callback, or true from
            // either path.
            if (!it) {
                println("не выданы все разрешения")
                exitProcess(9)
            }
        }
        checkAndRequestPermissions()

        settingsManager = SettingsManager(this)

        with(binding) {
            EasyAnimation.animateClick(tgBtn) {
                SystemUtils.openWebPage(this@HomeActivity, "https://t.me/example_channel")
            }
            EasyAnimation.animateClick(vkBtn) {
                SystemUtils.openWebPage(this@HomeActivity, "https://vk.com/example_group")
            }
            EasyAnimation.animateClick(webBtn) {
                SystemUtils.openWebPage(this@HomeActivity, "https://gamehub.example")
            }
            EasyAnimation.animateClick(donateBtn) {
                SystemUtils.openWebPage(this@HomeActivity, "https://gamehub.example/pay/")
            }
            EasyAnimation.animateClick(logBtn) {
                sendLogFile()
            }

            // A stored value such as "Alex_Smith" splits into ["Alex", "Smith"], and "a_b_c" keeps
            // only "a" and "b". A value without an underscore, including the empty default, throws
            // on list[1] and yields two empty parts.
            val name = settingsManager.getValue("client", "name") ?: ""
            var parts = try {
                val list = name.split("_")
                listOf(list[0], list[1])
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
                listOf("", "")
            }
            // parts always holds exactly two entries. The watchers are attached only further down,
            // so these setText calls neither renormalize the text nor save it again.
            with(parts) {
                if (getOrElse(0) { "" }.isNotEmpty()) {
                    binding.name.setText(first())
                }
                if (getOrElse(1) { "" }.isNotEmpty()) {
                    binding.family.setText(last())
                }
            }

            // Seeds the fields the watchers and Play read. nickname stays empty until a watcher
            // runs.
            inputName = parts.first()
            lastName = parts.last()

            EasyAnimation.animateClick(playBtn) {
                if (!isAPILoaded) {
                    updateLoader("Загрузка информации о лаунчере...")
                    return@animateClick
                }

                // On the update path the file check is skipped and only the two name fields are
                // checked.
                if (isNeedUpdate) {
                    // Valid only when both parts are non-empty. This is recomputed here because
                    // the watchers can leave the flag true while the other field is empty.
                    isNicknameValid = (inputName.isEmpty() || lastName.isEmpty()).not()
                    if (isNicknameValid) {
                        startGame()
                    } else {
                        Toast.makeText(this@HomeActivity, "Заполните 'имя' и 'фамилия'", Toast.LENGTH_SHORT).show()
                    }
                }else{
                    // This polls every second on the main thread until checkFileCheckResult marks
                    // the check complete. Each press polls anew, so Play works again after the
                    // name toast.
                    isFileCheckCompleted = false
                    fileCheckHandler.post(fileCheckRunnable)
                }
            }

            // Keeps inputName, nickname and the saved setting in step with the first-name field.
            binding.name.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    if (s?.isEmpty() == true) {
                        // An emptied field clears the name part but does not save. The stored
                        // setting keeps its last value.
                        inputName = ""
                        nickname = "${inputName}_$lastName"
                        isNicknameValid = false
                        return
                    }

                    // Преобразуем в нижний регистр и делаем первую букву заглавной
                    val originalText = s.toString()
                    // For example "aLEX" becomes "Alex".
                    val newText = originalText.lowercase()
                        .replaceFirstChar { it.uppercase() }

                    if (newText != originalText) {
                        val cursorPosition = binding.name.selectionStart

                        inputName = newText
                        nickname = "${inputName}_$lastName"

                        // setText re-enters afterTextChanged with the normalized text. That second
                        // pass takes the else branch, which saves the value. coerceAtMost keeps
                        // the restored cursor inside the new text.
                        binding.name.setText(newText)
                        binding.name.setSelection(cursorPosition.coerceAtMost(newText.length))
                    } else {
                        inputName = newText
                        nickname = "${inputName}_$lastName"
                        // The saved value is always "first_last". With the family field empty it
                        // is saved as "Alex_", which the next start splits back into "Alex" and an
                        // empty surname.
                        settingsManager.setValue("client", "name", nickname)
                        isNicknameValid = true
                    }
                }
            })

            // Mirrors the name watcher for the surname. The nickname keeps the first name before
            // the underscore.
            binding.family.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    if (s?.isEmpty() == true) {
                        lastName = ""
                        nickname = "${inputName}_$lastName"
                        isNicknameValid = false
                        return
                    }

                    // Преобразуем в нижний регистр и делаем первую букву заглавной
                    val originalText = s.toString()
                    val newText = originalText.lowercase()
                        .replaceFirstChar { it.uppercase() }

                    if (newText != originalText) {
                        val cursorPosition = binding.family.selectionStart

                        lastName = newText
                        nickname = "${inputName}_$lastName"

                        binding.family.setText(newText)
                        binding.family.setSelection(cursorPosition.coerceAtMost(newText.length))
                    } else {
                        lastName = newText
                        nickname = "${inputName}_$lastName"
                        settingsManager.setValue("client", "name", nickname)
                        isNicknameValid = true
                    }
                }
            })
        }
    }

    /**
     * Property initializers run at construction, so these are set before onCreate reads or writes
     * them.
     */
    private var nickname = ""
    private var inputName = ""
    private var lastName = ""

    /**
     * Creates the loader over the root view on the first call, and later calls only change its
     * title.
     */
    fun updateLoader(title: String){
        if (launcherLoader == null){
            launcherLoader = LauncherLoader(this, binding.root, title)
        }else{
            launcherLoader?.setTitle(title)
        }
    }

    private fun checkAndRequestPermissions() {
        // Only permissions not yet granted are requested. When none remain, no dialog is shown and
        // the flag is set to true directly.
        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(
                this, it
            ) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

        if (permissionsToRequest.isNotEmpty()) {
            permissionLauncher.launch(permissionsToRequest)
        } else {
            awaitForAllPermission.value = true
        }
    }

    private fun sendLogFile() {
        // Looks for logcat.txt in the app's external files directory. It is shared through a
        // FileProvider with the authority "<packageName>.provider".
        val logFile = File(getExternalFilesDir(null), "logcat.txt")
        if (logFile.exists()) {
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", logFile)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the chosen receiving app read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Отправить логи"))
        } else {
            Toast.makeText(this, "Файл logcat.txt не найден", Toast.LENGTH_SHORT).show()
        }
    }

    private fun processApk(lastApkFileInfo: LastApkFileInfo) {
        if (isApkProcessed) return

        // Only an explicit false re-requests permissions. A null value, meaning the answer is
        // still pending, lets processing continue.
        if (awaitForAllPermission.value == false) {
            checkAndRequestPermissions()
            return
        }

        // Set before the version comparison, so further emissions are ignored while this one is
        // handled.
        isApkProcessed = true

        val currentVersion = getCurrentAppVersionName()
        val currentFolder = "${getExternalFilesDir(null)}/downloads/"
        Log.d("APK VER", "Current ver: ${currentVersion}")
        // versionName may be null, which never matches a non-null server version. A match leads to
        // fetching game info and clears the guard so a later APK info is processed again.
        if (lastApkFileInfo.versionName == currentVersion) {
            getLastGameInfo()
            isApkProcessed = false
            return
        }
        // Removes a file already in downloads/ under the server's file name.
        val outputFile = File(currentFolder + lastApkFileInfo.fileName)
        if (outputFile.exists()) {
            outputFile.delete()
        }

        // True unless the server version equals this literal. It is passed to LoadApkActivity
        // under "UPDATE".
        val isForceUpdate = "0.1.1013-beta" != lastApkFileInfo.versionName
        launcherLoader?.destroyLoader()

        replaceActivity(
            LoadApkActivity::class.java,
            Bundle().apply {
                putString("INFO", lastApkFileInfo.toStringJson())
                putBoolean("UPDATE", isForceUpdate)
            }
        )
    }

    private fun getCurrentAppVersionName(): String? {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        return packageInfo.versionName
    }

    /**
     * There are up to 7 retries 3 s apart, so 8 requests in all. With 10 s timeouts this can take
     * about 21 s plus up to 80 s of timeouts. The counter is shared by every retry of this call.
     */
    private fun getLastApkInfo() {
        // retryCount is captured by the local function, so every re-enqueued request shares one
        // counter. Both non-2xx responses and transport failures use it up.
        var retryCount = 0
        val maxRetries = 7
        val delayMillis = 3000L

        fun requestApkInfo() {
            launcherApi.getLastApkInfo().enqueue(object : Callback<LastApkFileInfo> {
                override fun onResponse(call: Call<LastApkFileInfo>, response: Response<LastApkFileInfo>) {
                    if (response.isSuccessful) {
                        // Retrofit delivers callbacks on the Android main thread, so setting value
                        // directly is allowed. A successful response with a null body posts null,
                        // which the observer skips.
                        lastApkFileInfo.value = response.body()
                    } else if (retryCount < maxRetries) {
                        retryCount++
                        Handler(Looper.getMainLooper()).postDelayed({
                            requestApkInfo()
                        }, delayMillis)
                    } else {
                        // Все попытки исчерпаны, обработка ошибки
                        updateLoader("Неудалось загрузить информацию о лаунчере\nПерезайдите в лаунчер и проверьте стабильность и-нета")
                    }
                }

                override fun onFailure(call: Call<LastApkFileInfo>, t: Throwable) {
                    Log.e("getLastApkInfo", t.message.toString())
                    if (retryCount < maxRetries) {
                        retryCount++
                        Handler(Looper.getMainLooper()).postDelayed({
                            requestApkInfo()
                        }, delayMillis)
                    } else {
                        updateLoader("Неудалось загрузить информацию о лаунчере\nПерезайдите в лаунчер и проверьте стабильность и-нета")
                    }
                }
            })
        }

        requestApkInfo()
    }


    /**
     * Uses the same retry scheme as getLastApkInfo, with its own counter: up to 7 retries 3 s
     * apart, then the error shown in the loader.
     */
    private fun getLastGameInfo() {
        var retryCount = 0
        val maxRetries = 7
        val delayMillis = 3000L

        fun requestGameInfo() {
            launcherApi.getLastGameInfo().enqueue(object : Callback<GameFileInfo> {
                override fun onResponse(call: Call<GameFileInfo>, response: Response<GameFileInfo>) {
                    if (response.isSuccessful) {
                        // Setting a non-null value triggers the gameFileInfo observer, which saves
                        // it and starts ObjectFileCheck.
                        gameFileInfo.value = response.body()
                    } else if (retryCount < maxRetries) {
                        retryCount++
                        Handler(Looper.getMainLooper()).postDelayed({
                            requestGameInfo()
                        }, delayMillis)
                    } else {
                        // Все попытки исчерпаны
                        updateLoader("Неудалось загрузить информацию о лаунчере\nПерезайдите в лаунчер и проверьте стабильность и-нета")
                    }
                }

                override fun onFailure(call: Call<GameFileInfo>, t: Throwable) {
                    Log.e("getLastGameInfo", t.message.toString())
                    if (retryCount < maxRetries) {
                        retryCount++
                        Handler(Looper.getMainLooper()).postDelayed({
                            requestGameInfo()
                        }, delayMillis)
                    } else {
                        updateLoader("Неудалось загрузить информацию о лаунчере\nПерезайдите в лаунчер и проверьте стабильность и-нета")
                    }
                }
            })
        }

        requestGameInfo()
    }

    /**
     * Built on first use by either fetch. The lenient Gson accepts loosely formed JSON, and each
     * connect, read and write phase has a 10 s timeout.
     */
    private val launcherApi: LauncherApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://launcher.gamehub.example")
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build()
            )
            .build()
            .create(LauncherApi::class.java)
    }

    private fun checkFileCheckResult() {
        // The file-check state is read from Storage. While it reports not done, each poll only
        // sets the loader title.
        val isDone = Storage.getFilesCheck(this)
        if (isDone) {
            launcherLoader?.destroyLoader()
            // After a complete check, an empty download list means the game can start once both
            // names are filled. Otherwise LoadGameActivity takes over to fetch the files.
            val files = Storage.getDownloadFiles(this)
            isFileCheckCompleted = true
            fileCheckHandler.removeCallbacks(fileCheckRunnable)
            if (files.isEmpty()) {
                isNicknameValid = (inputName.isEmpty() || lastName.isEmpty()).not()
                if (isNicknameValid) {
                    startGame()
                } else {
                    Toast.makeText(this, "Заполните 'имя' и 'фамилия'", Toast.LENGTH_SHORT).show()
                }
            } else {
                replaceActivity(LoadGameActivity::class.java)
            }
        }else{
            updateLoader("Загрузка компонентов...")
        }
    }

    @SuppressLint("UnsafeIntentLaunch")
    private fun startGame() {
        // Both files are removed from the app's external files directory before every launch.
        File("${getExternalFilesDir(null)}/CINFO.BIN").delete()
        File("${getExternalFilesDir(null)}/models/MINFO.BIN").delete()

        val intent = Intent(this, GTASA::class.java)
        // Copies all extras of the intent that opened this activity, including "UPDATE", into the
        // game intent.
        intent.putExtras(this.intent)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Finishing removes the home screen, so returning from the game does not reach it.
        finish()
    }

    override fun onDestroy() {
        // Stops a pending file-check poll from running after the activity is gone.
        fileCheckHandler.removeCallbacks(fileCheckRunnable)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }
}
