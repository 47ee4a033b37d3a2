package com.prilevik.worship;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: the system's rename(2) and link(2), which Robolectric leaves as silent no-ops (the
 * stores' staged writes, LocalSongs and FullBackup call them). Registered for the start and the
 * tests in robolectric.properties; static, so no shadow instance outlives a sandbox.
 */
@Implements(Os.class)
public class HostOs {
    @Implementation protected static void rename(String from, String to) throws ErrnoException {
        try { Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.ATOMIC_MOVE); }
        catch (IOException error) { throw new ErrnoException("rename", OsConstants.EIO); }
    }

    @Implementation protected static void link(String from, String to) throws ErrnoException {
        try { Files.createLink(Paths.get(to), Paths.get(from)); }
        catch (IOException error) { throw new ErrnoException("link", OsConstants.EIO); }
    }
}
