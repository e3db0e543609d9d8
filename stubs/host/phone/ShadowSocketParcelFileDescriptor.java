/*
 * Stand-in for the phone's socket descriptors (the host's part). Robolectric's
 * ParcelFileDescriptor.fromSocket returns null, so the app could never hand its connected socket to
 * the camera SDK. This shadow returns a descriptor for the socket's real file descriptor: getFd()
 * returns that number, detachFd() hands it on and close() lets it go; everything else stays with
 * Robolectric's own shadow. As on the phone, the app closing its Socket afterwards must leave the
 * connection to the descriptor's other holders: the JVM's Socket.close shuts the output down unless
 * SO_LINGER is 0, so the linger time is set to 0.
 */
package phone;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketParcelFileDescriptor extends ShadowParcelFileDescriptor {

	private int socketFd = -1;

	@Implementation
	protected static ParcelFileDescriptor fromSocket(Socket socket) throws Exception {
		Method getImpl = Socket.class.getDeclaredMethod("getImpl");
		getImpl.setAccessible(true);
		Method getFileDescriptor = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
		getFileDescriptor.setAccessible(true);
		Field fd = FileDescriptor.class.getDeclaredField("fd");
		fd.setAccessible(true);
		FileDescriptor descriptor = (FileDescriptor) getFileDescriptor.invoke(getImpl.invoke(socket));
		socket.setSoLinger(true, 0);

		ParcelFileDescriptor parcel = new ParcelFileDescriptor(new FileDescriptor());
		ShadowSocketParcelFileDescriptor shadow = Shadow.extract(parcel);
		shadow.socketFd = fd.getInt(descriptor);
		return parcel;
	}

	@Override
	@Implementation
	protected int getFd() {
		return socketFd >= 0 ? socketFd : super.getFd();
	}

	/** Hands the descriptor to its new owner; the socket's own descriptor stays the socket's to close. */
	@Implementation
	protected int detachFd() {
		int fd = socketFd;
		socketFd = -1;
		return fd;
	}

	@Override
	@Implementation
	protected void close() throws java.io.IOException {
		if (socketFd >= 0) {
			socketFd = -1;
		} else {
			super.close();
		}
	}
}
