package org.lanmelia.android;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Robolectric's ParcelFileDescriptor lacks detachFd, whose Android code needs libcore's
 * FileDescriptor. This hands the number over as Android does: the caller owns it, and closing the
 * wrapper no longer closes it.
 */
@Implements(ParcelFileDescriptor.class)
public class DetachableFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        int fd = getFd();
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        field.setInt(getFileDescriptor(), -1);
        return fd;
    }
}
