CREATE TABLE brand (
    id INTEGER PRIMARY KEY,
    name TEXT NOT NULL
);

CREATE TABLE camera (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    rtsp_url TEXT NOT NULL,
    brand INTEGER NOT NULL DEFAULT 1 REFERENCES brand(id),
    mirror INTEGER NOT NULL DEFAULT 0,
    invert_image INTEGER NOT NULL DEFAULT 0,
    auto_full_mode INTEGER NOT NULL DEFAULT 0,
    thumb TEXT NOT NULL DEFAULT '',
    audio_id INTEGER NOT NULL DEFAULT 0
);

-- position p shows camera_id (0: empty) in tile (p - 1) % MODE of group (p - 1) / MODE
CREATE TABLE feed (
    position INTEGER PRIMARY KEY,
    camera_id INTEGER NOT NULL DEFAULT 0
);

INSERT INTO brand (id, name) VALUES (1, 'Generic RTSP');
INSERT INTO brand (id, name) VALUES (33, 'Panasonic');
INSERT INTO brand (id, name) VALUES (92, 'RTSP over TCP');
INSERT INTO brand (id, name) VALUES (404, 'RTSP over TCP (other)');
