/*
 * Stand-in for the camera's native SDK, transport part (libFTLPTPIP.so): the link to the camera over
 * one TCP connection. The protocol is this stand-in's own, shared with the camera stand-in in
 * stubs/camera: the phone sends one request line, the camera answers one reply line, "OK ...",
 * "DATA n" followed by n bytes, "EVENT type param", "NONE" or "ERR code".
 */
#ifndef PTPIP_H
#define PTPIP_H

/* Results below zero: the link failed (PTPIP_FAILED) or timed out (PTPIP_TIMEOUT). */
#define PTPIP_FAILED (-1)
#define PTPIP_TIMEOUT (-2)

/* Connects to ipv4 (host order) and port; returns the socket or PTPIP_FAILED. */
int ptpip_connect(unsigned int ipv4, int port, int timeout_ms);

/* Sets the send and receive timeout of the socket. */
void ptpip_set_timeout(int fd, int timeout_ms);

/* Sends the request line and reads the reply line into reply. Returns 0 for a reply that is not an
 * error, the camera's error code for "ERR code", or a result below zero. */
int ptpip_request(int fd, const char *request, char *reply, int cap);

/* Reads exactly len bytes; returns 0 or a result below zero. */
int ptpip_recv_data(int fd, unsigned char *buf, long len);

#endif
