/*
 * The CISO library: converts PSP disc images between ISO and CSO for CISO.java, reporting through
 * ProgressClass. A CSO, as CSO.java reads it, is a 0x18-byte little-endian header ("CISO", header
 * size, uncompressed total, block size, version, index shift), then numBlocks+1 32-bit offsets
 * where entry i+1 bounds block i, then the blocks as raw deflate. A block stored as it is has bit
 * 0x80000000 set in its entry.
 */
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#define CSO_HEADER_SIZE 0x18
#define CSO_PLAIN 0x80000000u
#define CSO_OFFSET_MASK 0x7FFFFFFFu

/* Exit codes; -1 is never returned, since MainActivity reads it as still running. */
enum {
	CISO_OK = 0,
	CISO_CANNOT_READ_INPUT = 1,
	CISO_NOT_CSO = 2,
	CISO_CANNOT_WRITE_OUTPUT = 3,
	CISO_ZLIB_FAILED = 4,
	CISO_NO_MEMORY = 5,
	CISO_STOPPED = 6
};

typedef struct {
	JNIEnv *env;
	jobject progress;
	jfieldID currentSector, bytesRead, bytesWritten, error;
	jobject thread;
	jmethodID isInterrupted;
	FILE *in, *out;
	unsigned char *inBuffer, *outBuffer;
	uint32_t *index;
	jlong read, written;
} Job;

static void start(Job *job, JNIEnv *env, jobject progress)
{
	jclass cls = (*env)->GetObjectClass(env, progress);
	jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
	memset(job, 0, sizeof *job);
	job->thread = (*env)->CallStaticObjectMethod(env, threadClass, (*env)->GetStaticMethodID(env, threadClass, "currentThread", "()Ljava/lang/Thread;"));
	job->isInterrupted = (*env)->GetMethodID(env, threadClass, "isInterrupted", "()Z");
	job->env = env;
	job->progress = progress;
	job->currentSector = (*env)->GetFieldID(env, cls, "currentSector", "I");
	job->bytesRead = (*env)->GetFieldID(env, cls, "bytesRead", "J");
	job->bytesWritten = (*env)->GetFieldID(env, cls, "bytesWritten", "J");
	job->error = (*env)->GetFieldID(env, cls, "error", "Ljava/lang/String;");
}

static void setSizes(Job *job, jint sectorSize, jint totalSectors)
{
	JNIEnv *env = job->env;
	jclass cls = (*env)->GetObjectClass(env, job->progress);
	(*env)->SetIntField(env, job->progress, (*env)->GetFieldID(env, cls, "sectorSize", "I"), sectorSize);
	(*env)->SetIntField(env, job->progress, (*env)->GetFieldID(env, cls, "totalSectors", "I"), totalSectors);
}

static void report(Job *job, jint sector)
{
	JNIEnv *env = job->env;
	(*env)->SetIntField(env, job->progress, job->currentSector, sector);
	(*env)->SetLongField(env, job->progress, job->bytesRead, job->read);
	(*env)->SetLongField(env, job->progress, job->bytesWritten, job->written);
}

/* Stop in MainActivity interrupts the converting thread. */
static int stopped(Job *job)
{
	return (*job->env)->CallBooleanMethod(job->env, job->thread, job->isInterrupted);
}

/* Sets progress.error to "what: detail" and gives back code. */
static int fail(Job *job, int code, const char *what, const char *detail)
{
	char message[1024];
	snprintf(message, sizeof message, "%s: %s", what, detail);
	(*job->env)->SetObjectField(job->env, job->progress, job->error, (*job->env)->NewStringUTF(job->env, message));
	return code;
}

/* Closes both files and frees the buffers; a failed close of the output turns success into a write error. */
static int finish(Job *job, int code, const char *output)
{
	if (job->in != NULL) {
		fclose(job->in);
	}
	if (job->out != NULL && fclose(job->out) != 0 && code == CISO_OK) {
		code = fail(job, CISO_CANNOT_WRITE_OUTPUT, output, strerror(errno));
	}
	free(job->inBuffer);
	free(job->outBuffer);
	free(job->index);
	return code;
}

static int writeOut(Job *job, const void *data, size_t size, const char *output)
{
	if (fwrite(data, 1, size, job->out) != size) {
		return fail(job, CISO_CANNOT_WRITE_OUTPUT, output, strerror(errno));
	}
	job->written += size;
	return CISO_OK;
}

static void put32(unsigned char *p, uint32_t v)
{
	p[0] = v;
	p[1] = v >> 8;
	p[2] = v >> 16;
	p[3] = v >> 24;
}

static uint32_t get32(const unsigned char *p)
{
	return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t)p[3] << 24);
}

static int iso2cso(Job *job, const char *input, const char *output, int level, uint32_t blockSize)
{
	unsigned char header[CSO_HEADER_SIZE] = { 'C', 'I', 'S', 'O' };
	z_stream z;
	int code;
	if ((job->in = fopen(input, "rb")) == NULL || fseeko(job->in, 0, SEEK_END) != 0) {
		return fail(job, CISO_CANNOT_READ_INPUT, input, strerror(errno));
	}
	const uint64_t total = ftello(job->in);
	const uint32_t numBlocks = (total + blockSize - 1) / blockSize;
	const uLong bound = compressBound(blockSize);
	rewind(job->in);
	setSizes(job, blockSize, numBlocks);
	if ((job->out = fopen(output, "wb")) == NULL) {
		return fail(job, CISO_CANNOT_WRITE_OUTPUT, output, strerror(errno));
	}
	job->index = calloc(numBlocks + 1, 4);
	job->inBuffer = malloc(blockSize);
	job->outBuffer = malloc(bound);
	if (job->index == NULL || job->inBuffer == NULL || job->outBuffer == NULL) {
		return fail(job, CISO_NO_MEMORY, output, "out of memory");
	}
	put32(header + 4, CSO_HEADER_SIZE);
	put32(header + 8, (uint32_t)total);
	put32(header + 12, (uint32_t)(total >> 32));
	put32(header + 0x10, blockSize);
	header[0x14] = 1;
	/* The index is written twice: zeroed here to make room, and filled in at the end. */
	if ((code = writeOut(job, header, sizeof header, output)) != CISO_OK || (code = writeOut(job, job->index, (numBlocks + 1) * 4, output)) != CISO_OK) {
		return code;
	}
	memset(&z, 0, sizeof z);
	if (deflateInit2(&z, level, Z_DEFLATED, -15, 8, Z_DEFAULT_STRATEGY) != Z_OK) {
		return fail(job, CISO_ZLIB_FAILED, "deflateInit2", z.msg != NULL ? z.msg : "invalid level");
	}
	for (uint32_t i = 0; i < numBlocks; i++) {
		const size_t size = total - job->read < blockSize ? total - job->read : blockSize;
		report(job, i);
		if (stopped(job)) {
			code = fail(job, CISO_STOPPED, output, "stopped");
			break;
		}
		if (fread(job->inBuffer, 1, size, job->in) != size) {
			code = fail(job, CISO_CANNOT_READ_INPUT, input, ferror(job->in) ? strerror(errno) : "unexpected end of file");
			break;
		}
		job->read += size;
		deflateReset(&z);
		z.next_in = job->inBuffer;
		z.avail_in = size;
		z.next_out = job->outBuffer;
		z.avail_out = bound;
		if (deflate(&z, Z_FINISH) != Z_STREAM_END) {
			code = fail(job, CISO_ZLIB_FAILED, "deflate", z.msg != NULL ? z.msg : "incomplete block");
			break;
		}
		const size_t packed = bound - z.avail_out;
		/* A block that deflate does not make smaller is stored as it is. */
		job->index[i] = packed < size ? (uint32_t)job->written : (uint32_t)job->written | CSO_PLAIN;
		if ((code = packed < size ? writeOut(job, job->outBuffer, packed, output) : writeOut(job, job->inBuffer, size, output)) != CISO_OK) {
			break;
		}
		if (job->written > CSO_OFFSET_MASK) {
			code = fail(job, CISO_CANNOT_WRITE_OUTPUT, output, "too large for a CSO index");
			break;
		}
	}
	deflateEnd(&z);
	if (code != CISO_OK) {
		return code;
	}
	job->index[numBlocks] = job->written;
	for (uint32_t i = 0; i <= numBlocks; i++) {
		put32((unsigned char *)&job->index[i], job->index[i]);
	}
	if (fseeko(job->out, CSO_HEADER_SIZE, SEEK_SET) != 0 || fwrite(job->index, 4, numBlocks + 1, job->out) != numBlocks + 1) {
		return fail(job, CISO_CANNOT_WRITE_OUTPUT, output, strerror(errno));
	}
	report(job, numBlocks);
	return CISO_OK;
}

static int cso2iso(Job *job, const char *input, const char *output)
{
	unsigned char header[CSO_HEADER_SIZE];
	z_stream z;
	int code = CISO_OK;
	if ((job->in = fopen(input, "rb")) == NULL) {
		return fail(job, CISO_CANNOT_READ_INPUT, input, strerror(errno));
	}
	if (fread(header, 1, sizeof header, job->in) != sizeof header || memcmp(header, "CISO", 4) != 0) {
		return fail(job, CISO_NOT_CSO, input, "invalid CSO header");
	}
	const uint64_t total = get32(header + 8) | (uint64_t)get32(header + 12) << 32;
	const uint32_t blockSize = get32(header + 0x10);
	const int shift = header[0x15];
	if (blockSize == 0 || shift > 31 || total / blockSize >= UINT32_MAX / 4) {
		return fail(job, CISO_NOT_CSO, input, "invalid CSO header");
	}
	const uint32_t numBlocks = (total + blockSize - 1) / blockSize;
	/* A block may take more room than its data by up to one alignment step of the index shift. */
	const uLong capacity = compressBound(blockSize) + ((uLong)1 << shift);
	setSizes(job, blockSize, numBlocks);
	job->index = malloc((numBlocks + 1) * 4);
	job->inBuffer = malloc(capacity);
	job->outBuffer = malloc(blockSize);
	if (job->index == NULL || job->inBuffer == NULL || job->outBuffer == NULL) {
		return fail(job, CISO_NO_MEMORY, input, "out of memory");
	}
	if (fread(job->index, 4, numBlocks + 1, job->in) != numBlocks + 1) {
		return fail(job, CISO_NOT_CSO, input, "truncated index");
	}
	job->read = sizeof header + (numBlocks + 1) * 4;
	if ((job->out = fopen(output, "wb")) == NULL) {
		return fail(job, CISO_CANNOT_WRITE_OUTPUT, output, strerror(errno));
	}
	memset(&z, 0, sizeof z);
	if (inflateInit2(&z, -15) != Z_OK) {
		return fail(job, CISO_ZLIB_FAILED, "inflateInit2", z.msg != NULL ? z.msg : "failed");
	}
	for (uint32_t i = 0; i < numBlocks && code == CISO_OK; i++) {
		const uint32_t entry = get32((unsigned char *)&job->index[i]);
		const uint64_t position = (uint64_t)(entry & CSO_OFFSET_MASK) << shift;
		const uint64_t end = (uint64_t)(get32((unsigned char *)&job->index[i + 1]) & CSO_OFFSET_MASK) << shift;
		const size_t size = total - (uint64_t)i * blockSize < blockSize ? total - (uint64_t)i * blockSize : blockSize;
		report(job, i);
		if (stopped(job)) {
			code = fail(job, CISO_STOPPED, output, "stopped");
			break;
		}
		if (end < position || end - position > capacity || fseeko(job->in, position, SEEK_SET) != 0) {
			code = fail(job, CISO_NOT_CSO, input, "invalid index entry");
			break;
		}
		const size_t stored = fread(job->inBuffer, 1, end - position, job->in);
		job->read += stored;
		if (entry & CSO_PLAIN) {
			if (stored < size) {
				code = fail(job, CISO_CANNOT_READ_INPUT, input, "unexpected end of file");
			} else {
				code = writeOut(job, job->inBuffer, size, output);
			}
			continue;
		}
		inflateReset(&z);
		z.next_in = job->inBuffer;
		z.avail_in = stored;
		z.next_out = job->outBuffer;
		z.avail_out = size;
		if (inflate(&z, Z_FINISH) != Z_STREAM_END || z.avail_out != 0) {
			code = fail(job, CISO_ZLIB_FAILED, "inflate", z.msg != NULL ? z.msg : "block has the wrong size");
		} else {
			code = writeOut(job, job->outBuffer, size, output);
		}
	}
	inflateEnd(&z);
	if (code == CISO_OK) {
		report(job, numBlocks);
	}
	return code;
}

JNIEXPORT jint JNICALL Java_com_alvator_android_ciso_CISO_iso2cso(JNIEnv *env, jclass cls, jobject progress, jstring input, jstring output, jint t, jint r)
{
	Job job;
	const char *in = (*env)->GetStringUTFChars(env, input, NULL);
	const char *out = (*env)->GetStringUTFChars(env, output, NULL);
	start(&job, env, progress);
	int code = finish(&job, iso2cso(&job, in, out, t, r), out);
	(*env)->ReleaseStringUTFChars(env, input, in);
	(*env)->ReleaseStringUTFChars(env, output, out);
	return code;
}

JNIEXPORT jint JNICALL Java_com_alvator_android_ciso_CISO_cso2iso(JNIEnv *env, jclass cls, jobject progress, jstring input, jstring output)
{
	Job job;
	const char *in = (*env)->GetStringUTFChars(env, input, NULL);
	const char *out = (*env)->GetStringUTFChars(env, output, NULL);
	start(&job, env, progress);
	int code = finish(&job, cso2iso(&job, in, out), out);
	(*env)->ReleaseStringUTFChars(env, input, in);
	(*env)->ReleaseStringUTFChars(env, output, out);
	return code;
}
