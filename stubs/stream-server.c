/*
 * Stand-in for the TouHou.FM stream server, which can't be had here. Not part of the app.
 *
 * Usage: stream-server PORT SONGS_FILE [1.0|1.1]
 *
 * It speaks the UDP protocol that the app's utils/ and radio/RtpReceiver read: a client's "Hello"
 * starts a stream to that client, "Bye" ends it. Every 40 ms each client gets one TYPE_AUDIO_OPUS
 * packet: a 1920-sample 48 kHz stereo frame of a generated tone, encoded with libopus, after the
 * timestamp, the position in the song (ms) and the song's length (ms). At each song's start, and
 * to a new client, it sends the song's metadata: in protocol 1.1 (the default) one named list,
 * in 1.0 one packet a field. SONGS_FILE holds a song a line: title, artist, album, circle and
 * length in ms, separated by tabs. Numbers are big-endian. Each event is printed on stdout.
 */
#include <arpa/inet.h>
#include <math.h>
#include <opus/opus.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>

#define SAMPLE_RATE 48000
#define FRAME_SIZE 1920
#define FRAME_MS 40
#define MAX_CLIENTS 16
#define MAX_SONGS 64
#define CLIENT_TIMEOUT_MS 65000 /* the app says Hello again every 30 s */

enum { TYPE_AUDIO_OPUS = 1, TYPE_META = 2, SYSTEM_SESSION = 0, SYSTEM_AUDIO = 1 };

struct song {
    char meta[4][256]; /* title, artist, album, circle: fields 1 to 4 in protocol 1.0 */
    int length;
};

struct client {
    int active;
    struct sockaddr_in addr;
    uint16_t seq;
    int64_t last_heard;
};

static const char *meta_names[4] = {"song", "artist", "album", "circle"};
static struct song songs[MAX_SONGS];
static struct client clients[MAX_CLIENTS];
static int song_count, current_song, version_1_1 = 1, sock;

static int64_t now_ms(int clock) {
    struct timespec ts;
    clock_gettime(clock, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static unsigned char *put32(unsigned char *p, uint32_t v) {
    for (int i = 3; i >= 0; i--) *p++ = (unsigned char) (v >> (8 * i));
    return p;
}

static unsigned char *put64(unsigned char *p, uint64_t v) {
    p = put32(p, (uint32_t) (v >> 32));
    return put32(p, (uint32_t) v);
}

static unsigned char *put_text(unsigned char *p, const char *text) {
    size_t len = strlen(text);
    p = put64(p, len);
    memcpy(p, text, len);
    return p + len;
}

/* Sends the packet whose body starts at buf + 4, after the header that this writes. */
static void send_packet(struct client *c, int system, int type, unsigned char *buf, unsigned char *end) {
    buf[0] = (unsigned char) ((version_1_1 ? 0x10 : 0x00) | system);
    buf[1] = (unsigned char) type;
    c->seq++;
    buf[2] = (unsigned char) (c->seq >> 8);
    buf[3] = (unsigned char) c->seq;
    sendto(sock, buf, end - buf, 0, (struct sockaddr *) &c->addr, sizeof c->addr);
}

static void send_meta(struct client *c, const struct song *s) {
    unsigned char buf[2048], *p;
    if (version_1_1) {
        p = put32(buf + 4, 4);
        for (int f = 0; f < 4; f++)
            p = put_text(put_text(p, meta_names[f]), s->meta[f]);
        send_packet(c, SYSTEM_SESSION, TYPE_META, buf, p);
    } else {
        for (int f = 0; f < 4; f++) {
            p = put_text(put32(buf + 4, f + 1), s->meta[f]);
            send_packet(c, SYSTEM_SESSION, TYPE_META, buf, p);
        }
    }
}

static void load_songs(const char *path) {
    FILE *file = fopen(path, "r");
    char line[1100];
    if (file == NULL) {
        perror(path);
        exit(1);
    }
    while (song_count < MAX_SONGS && fgets(line, sizeof line, file) != NULL) {
        struct song *s = &songs[song_count];
        char *field = strtok(line, "\t\r\n");
        for (int f = 0; f < 4 && field != NULL; f++, field = strtok(NULL, "\t\r\n"))
            snprintf(s->meta[f], sizeof s->meta[f], "%s", field);
        if (field != NULL && (s->length = atoi(field)) > 0)
            song_count++;
    }
    fclose(file);
    if (song_count == 0) {
        fprintf(stderr, "%s: no songs\n", path);
        exit(1);
    }
}

static void print_event(const char *event, const struct sockaddr_in *addr) {
    printf("%s %s:%d\n", event, inet_ntoa(addr->sin_addr), ntohs(addr->sin_port));
    fflush(stdout);
}

static void receive(int64_t now) {
    unsigned char buf[64];
    struct sockaddr_in from;
    socklen_t from_len = sizeof from;
    ssize_t len = recvfrom(sock, buf, sizeof buf, 0, (struct sockaddr *) &from, &from_len);
    struct client *c = NULL, *free_client = NULL;
    for (int i = 0; i < MAX_CLIENTS; i++) {
        if (clients[i].active && clients[i].addr.sin_addr.s_addr == from.sin_addr.s_addr
            && clients[i].addr.sin_port == from.sin_port)
            c = &clients[i];
        else if (!clients[i].active && free_client == NULL)
            free_client = &clients[i];
    }
    if (len == 5 && memcmp(buf, "Hello", 5) == 0) {
        print_event("hello", &from);
        if (c == NULL && free_client != NULL) {
            c = free_client;
            memset(c, 0, sizeof *c);
            c->active = 1;
            c->addr = from;
            send_meta(c, &songs[current_song]);
        }
        if (c != NULL)
            c->last_heard = now;
    } else if (len == 3 && memcmp(buf, "Bye", 3) == 0) {
        print_event("bye", &from);
        if (c != NULL)
            c->active = 0;
    }
}

int main(int argc, char **argv) {
    if (argc < 3 || (argc > 3 && strcmp(argv[3], "1.1") != 0 && strcmp(argv[3], "1.0") != 0)) {
        fprintf(stderr, "usage: %s PORT SONGS_FILE [1.0|1.1]\n", argv[0]);
        return 2;
    }
    version_1_1 = argc < 4 || strcmp(argv[3], "1.1") == 0;
    load_songs(argv[2]);

    int error;
    OpusEncoder *encoder = opus_encoder_create(SAMPLE_RATE, 2, OPUS_APPLICATION_AUDIO, &error);
    if (error != OPUS_OK) {
        fprintf(stderr, "opus: %s\n", opus_strerror(error));
        return 1;
    }
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_ANY),
                               .sin_port = htons(atoi(argv[1]))};
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (sock < 0 || bind(sock, (struct sockaddr *) &addr, sizeof addr) != 0) {
        perror("bind");
        return 1;
    }
    printf("listening %d\n", atoi(argv[1]));
    fflush(stdout);

    int position = 0;
    double phase = 0;
    int64_t next_frame = now_ms(CLOCK_MONOTONIC);
    for (;;) {
        int64_t now = now_ms(CLOCK_MONOTONIC);
        while (now >= next_frame) {
            if (position >= songs[current_song].length) {
                current_song = (current_song + 1) % song_count;
                position = 0;
                for (int i = 0; i < MAX_CLIENTS; i++)
                    if (clients[i].active)
                        send_meta(&clients[i], &songs[current_song]);
            }
            /* Each song is a tone of its own pitch. */
            opus_int16 pcm[FRAME_SIZE * 2];
            double step = 2 * M_PI * 220 * (1 + current_song % 4) / SAMPLE_RATE;
            for (int i = 0; i < FRAME_SIZE; i++, phase += step)
                pcm[2 * i] = pcm[2 * i + 1] = (opus_int16) (8000 * sin(phase));
            unsigned char buf[4 + 16 + 1500];
            unsigned char *p = put32(put32(put64(buf + 4, now_ms(CLOCK_REALTIME)), position),
                                     songs[current_song].length);
            int bytes = opus_encode(encoder, pcm, FRAME_SIZE, p, 1500);
            for (int i = 0; bytes > 0 && i < MAX_CLIENTS; i++) {
                if (clients[i].active && now - clients[i].last_heard > CLIENT_TIMEOUT_MS)
                    clients[i].active = 0;
                if (clients[i].active)
                    send_packet(&clients[i], SYSTEM_AUDIO, TYPE_AUDIO_OPUS, buf, p + bytes);
            }
            position += FRAME_MS;
            next_frame += FRAME_MS;
        }
        struct pollfd pfd = {.fd = sock, .events = POLLIN};
        if (poll(&pfd, 1, (int) (next_frame - now)) > 0)
            receive(now_ms(CLOCK_MONOTONIC));
    }
}
