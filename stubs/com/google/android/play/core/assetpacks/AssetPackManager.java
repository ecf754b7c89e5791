/*
 * Fetch checks every named pack before starting anything. One background thread then copies the
 * packs in turn, each into a .part folder that is renamed over files/assetpacks/<name>, and every
 * state reaches the listeners through a Handler on the main looper. On a metered network each
 * pack's copy takes one permit from wifiAnswered, so each pack waits for its own dialog answer.
 * The shared canceled set is checked before each file is copied.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/**
 * Replacement for Play Asset Delivery, which needs the Play Store. The packs come from the folder
 * that the system property play.assetpacks.dir names, one subfolder per pack; fetch copies a pack
 * into the app's files/assetpacks/ on a thread of its own and reports its states to the listeners
 * on the main thread. On a metered network the copy waits for the answer to showConfirmationDialog.
 */
public class AssetPackManager {
    public static final String PACKS_DIR_PROPERTY = "play.assetpacks.dir";

    private final Context context;
    private final Handler mainHandler;
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> canceled = ConcurrentHashMap.newKeySet();
    private final Semaphore wifiAnswered = new Semaphore(0);
    private volatile boolean wifiDeclined;

    AssetPackManager(Context context) {
        this.context = context;
        mainHandler = new Handler(context.getMainLooper());
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    /** Stops the copies of these packs that are under way. */
    public void cancel(List<String> packNames) {
        // Play Core's cancel returns the packs' AssetPackStates; this one returns nothing and only
        // marks the names, so a copy stops before its next file and is reported CANCELED.
        canceled.addAll(packNames);
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : packNames) {
            File installed = installedDir(name);
            long size = sizeOf(installed);
            states.put(name, new AssetPackState(installed.isDirectory() ? AssetPackStatus.COMPLETED
                    : AssetPackStatus.NOT_INSTALLED, size, size));
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    /** Starts copying the packs; the Task fails at once when the packs folder lacks one of them. */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        String packsDir = System.getProperty(PACKS_DIR_PROPERTY);
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : packNames) {
            File pack = new File(String.valueOf(packsDir), name);
            if (packsDir == null || !pack.isDirectory()) {
                return Tasks.forException(new FileNotFoundException("No asset pack " + pack));
            }
            states.put(name, new AssetPackState(AssetPackStatus.PENDING, 0, sizeOf(pack)));
        }
        canceled.removeAll(packNames);
        boolean metered = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .isActiveNetworkMetered();
        new Thread(() -> {
            for (String name : packNames) {
                copy(new File(packsDir, name), name, metered);
            }
        }).start();
        return Tasks.forResult(new AssetPackStates(states));
    }

    public AssetPackLocation getPackLocation(String packName) {
        File installed = installedDir(packName);
        return installed.isDirectory() ? new AssetPackLocation(installed.getPath()) : null;
    }

    /** Asks to download over the metered network: OK lets the copy go on, Cancel answers RESULT_CANCELED. */
    public Task<Integer> showConfirmationDialog(Activity activity) {
        TaskCompletionSource<Integer> answer = new TaskCompletionSource<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download the game data over the mobile network?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> answerWifi(answer, Activity.RESULT_OK))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> answerWifi(answer, Activity.RESULT_CANCELED))
                .setCancelable(false)
                .show();
        return answer.getTask();
    }

    private void answerWifi(TaskCompletionSource<Integer> answer, int result) {
        wifiDeclined = result == Activity.RESULT_CANCELED;
        wifiAnswered.release();
        answer.setResult(result);
    }

    private void copy(File pack, String name, boolean metered) {
        long total = sizeOf(pack);
        if (metered) {
            report(AssetPackStatus.WAITING_FOR_WIFI, 0, total);
            wifiAnswered.acquireUninterruptibly();
            if (wifiDeclined) {
                return;
            }
        }
        File installed = installedDir(name);
        File partial = new File(installed.getPath() + ".part");
        try {
            delete(partial);
            copyTree(pack, partial, name, 0, total);
            delete(installed);
            if (!partial.renameTo(installed)) {
                throw new IOException("Cannot move " + partial + " to " + installed);
            }
            // Play Core reports TRANSFERRING between DOWNLOADING and COMPLETED; this stub never
            // reports TRANSFERRING.
            report(AssetPackStatus.COMPLETED, total, total);
        } catch (CancellationException e) {
            delete(partial);
            report(AssetPackStatus.CANCELED, 0, total);
        } catch (IOException e) {
            report(AssetPackStatus.FAILED, 0, total);
        }
    }

    private long copyTree(File from, File to, String name, long done, long total) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                done = copyTree(child, new File(to, child.getName()), name, done, total);
            }
            return done;
        }
        if (canceled.contains(name)) {
            throw new CancellationException();
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        done += from.length();
        report(AssetPackStatus.DOWNLOADING, done, total);
        return done;
    }

    private void report(int status, long done, long total) {
        AssetPackState state = new AssetPackState(status, done, total);
        mainHandler.post(() -> {
            for (AssetPackStateUpdateListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        });
    }

    private File installedDir(String packName) {
        return new File(context.getFilesDir(), "assetpacks/" + packName);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
