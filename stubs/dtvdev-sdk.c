/*
 * Stand-in for libdtvdev-sdk.so, the native side of the LME USB DTV dongle, which is not
 * available here. It implements the native methods of com.melronia.dtv.lmedtvsdk on one
 * device: the descriptor handed to probdevice, whose bytes stand as the transport stream the
 * dongle receives. The dongle is cold from load until its first reset (deletedevice). Tuning
 * locks it; readtsdata then reads the descriptor a chunk at a time and passes on the 188-byte
 * packets of the filtered PIDs, as the dongle's demultiplexer does.
 */
#include <jni.h>
#include <fcntl.h>
#include <string.h>
#include <unistd.h>

#define TS_PACKET_SIZE	188
#define TS_SYNC_BYTE	0x47
#define CHUNK_PACKETS	32
#define PID_COUNT	0x2000

static int dev_fd = -1;
static int warm = 0;
static int frequency = 0;
static unsigned char pid_filter[PID_COUNT];
static int pid_filter_count = 0;
static long packets_read = 0;
static long packets_synced = 0;

JNIEXPORT jint JNICALL Java_com_melronia_dtv_lmedtvsdk_probdevice(JNIEnv *env, jobject obj,
		jint fd, jint nstand)
{
	if (fcntl(fd, F_GETFD) == -1)
		return -1;
	dev_fd = fd;
	return warm;
}

JNIEXPORT jint JNICALL Java_com_melronia_dtv_lmedtvsdk_deletedevice(JNIEnv *env, jobject obj,
		jint fd)
{
	dev_fd = -1;
	warm = 1;
	frequency = 0;
	memset(pid_filter, 0, sizeof pid_filter);
	pid_filter_count = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_melronia_dtv_lmedtvsdk_setfrequency(JNIEnv *env, jobject obj,
		jint nfd, jint freq)
{
	if (dev_fd < 0 || freq <= 0)
		return -1;
	frequency = freq;
	packets_read = 0;
	packets_synced = 0;
	return 0;
}

/* { locked, quality }: quality is the share of packets read since tuning that were in sync. */
JNIEXPORT jintArray JNICALL Java_com_melronia_dtv_lmedtvsdk_getsignalquality(JNIEnv *env,
		jobject obj, jint fd)
{
	jint status[2] = { 0, 0 };
	jintArray result = (*env)->NewIntArray(env, 2);

	if (dev_fd >= 0 && frequency > 0) {
		status[0] = 1;
		status[1] = packets_read ? (jint) (100 * packets_synced / packets_read) : 100;
	}
	(*env)->SetIntArrayRegion(env, result, 0, 2, status);
	return result;
}

static int digit_value(char c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	return -1;
}

/* Marks each PID of "p[,p...]" (decimal or 0x-hex) in filter; the count, or -1 if malformed. */
static int parse_pids(const char *s, unsigned char *filter)
{
	int count = 0;

	do {
		int base = 10;
		long pid = 0;
		const char *start;

		if (s[0] == '0' && (s[1] == 'x' || s[1] == 'X')) {
			base = 16;
			s += 2;
		}
		for (start = s; *s != ',' && *s != '\0'; s++) {
			int d = digit_value(*s);
			if (d < 0 || d >= base)
				return -1;
			pid = pid * base + d;
			if (pid >= PID_COUNT)
				return -1;
		}
		if (s == start)
			return -1;
		if (!filter[pid]) {
			filter[pid] = 1;
			count++;
		}
	} while (*s++ == ',');
	return count;
}

JNIEXPORT jint JNICALL Java_com_melronia_dtv_lmedtvsdk_filtersetting(JNIEnv *env, jobject obj,
		jint nfd, jstring strPids)
{
	unsigned char filter[PID_COUNT] = { 0 };
	const char *pids;
	int count;

	if (strPids == NULL)
		return -1;
	pids = (*env)->GetStringUTFChars(env, strPids, NULL);
	count = parse_pids(pids, filter);
	(*env)->ReleaseStringUTFChars(env, strPids, pids);
	if (count > 0) {
		memcpy(pid_filter, filter, sizeof pid_filter);
		pid_filter_count = count;
	}
	return count;
}

static size_t read_chunk(unsigned char *chunk, size_t size)
{
	size_t got = 0;

	while (got < size) {
		ssize_t n = read(dev_fd, chunk + got, size - got);
		if (n <= 0)
			break;
		got += n;
	}
	return got;
}

JNIEXPORT jbyteArray JNICALL Java_com_melronia_dtv_lmedtvsdk_readtsdata(JNIEnv *env,
		jobject obj, jint nfd)
{
	unsigned char chunk[CHUNK_PACKETS * TS_PACKET_SIZE];
	unsigned char out[CHUNK_PACKETS * TS_PACKET_SIZE];
	size_t kept = 0;
	size_t got;
	jbyteArray result;

	while (dev_fd >= 0 && frequency > 0 && kept == 0
			&& (got = read_chunk(chunk, sizeof chunk)) >= TS_PACKET_SIZE) {
		size_t i;
		for (i = 0; i + TS_PACKET_SIZE <= got; i += TS_PACKET_SIZE) {
			const unsigned char *packet = chunk + i;
			int pid = ((packet[1] & 0x1F) << 8) | packet[2];

			packets_read++;
			if (packet[0] != TS_SYNC_BYTE)
				continue;
			packets_synced++;
			if (pid_filter_count == 0 || pid_filter[pid]) {
				memcpy(out + kept, packet, TS_PACKET_SIZE);
				kept += TS_PACKET_SIZE;
			}
		}
	}
	result = (*env)->NewByteArray(env, kept);
	(*env)->SetByteArrayRegion(env, result, 0, kept, (const jbyte *) out);
	return result;
}
