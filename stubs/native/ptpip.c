/*
 * Stand-in for the camera's native SDK, transport part (libFTLPTPIP.so). See ptpip.h.
 */
#include "ptpip.h"

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

static int failure(void) {
	return (errno == EAGAIN || errno == EWOULDBLOCK) ? PTPIP_TIMEOUT : PTPIP_FAILED;
}

int ptpip_connect(unsigned int ipv4, int port, int timeout_ms) {
	struct sockaddr_in addr;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0) {
		return PTPIP_FAILED;
	}
	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_port = htons((unsigned short)port);
	addr.sin_addr.s_addr = htonl(ipv4);
	ptpip_set_timeout(fd, timeout_ms);
	if (connect(fd, (struct sockaddr *)&addr, sizeof addr) < 0) {
		close(fd);
		return PTPIP_FAILED;
	}
	return fd;
}

void ptpip_set_timeout(int fd, int timeout_ms) {
	struct timeval tv;
	tv.tv_sec = timeout_ms / 1000;
	tv.tv_usec = (timeout_ms % 1000) * 1000;
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
}

static int send_all(int fd, const char *p, size_t n) {
	while (n > 0) {
		ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
		if (w < 0 && errno == EINTR) {
			continue;
		}
		if (w <= 0) {
			return failure();
		}
		p += w;
		n -= (size_t)w;
	}
	return 0;
}

static int recv_line(int fd, char *buf, int cap) {
	int n = 0;
	for (;;) {
		char c;
		ssize_t r = recv(fd, &c, 1, 0);
		if (r < 0 && errno == EINTR) {
			continue;
		}
		if (r <= 0) {
			return r == 0 ? PTPIP_FAILED : failure();
		}
		if (c == '\n') {
			break;
		}
		if (n < cap - 1) {
			buf[n++] = c;
		}
	}
	buf[n] = '\0';
	return n;
}

int ptpip_request(int fd, const char *request, char *reply, int cap) {
	size_t len = strlen(request);
	char *line = malloc(len + 2);
	int r;
	if (line == NULL) {
		return PTPIP_FAILED;
	}
	memcpy(line, request, len);
	line[len] = '\n';
	r = send_all(fd, line, len + 1);
	free(line);
	if (r < 0) {
		return r;
	}
	r = recv_line(fd, reply, cap);
	if (r < 0) {
		return r;
	}
	if (strncmp(reply, "ERR ", 4) == 0) {
		int code = (int)strtol(reply + 4, NULL, 0);
		return code > 0 ? code : 0x9100;
	}
	return 0;
}

int ptpip_recv_data(int fd, unsigned char *buf, long len) {
	while (len > 0) {
		ssize_t r = recv(fd, buf, (size_t)len, 0);
		if (r < 0 && errno == EINTR) {
			continue;
		}
		if (r <= 0) {
			return r == 0 ? PTPIP_FAILED : failure();
		}
		buf += r;
		len -= r;
	}
	return 0;
}
