#!/usr/bin/python3
"""Writes the sample content that the content server stand-in serves (stubs/content-server/content/).

Run once by hand (needs python3 with PIL: Debian's python3-pil); its output is committed.
A daily (three editions of four one-page PDFs each) and its weekend magazine (a zone of the daily:
two editions of three pages), page and cover JPGs (solid colour with a label), page overlays (JSON),
two or three articles per edition (HTML) and each edition's popup list.
"{base}" in the JSON files is replaced by the server with the base URL it is reached at.
config.json is written by hand and left alone.
"""
import json
import os
import shutil

from PIL import Image, ImageDraw

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "content")
PUBLICATIONS = [  # id, name, pages per edition, zone publication ids, editions (newest first):
    # guid, date (dd/MM/yyyy), display name, colour
    ("sample-daily", "The Sample Daily", 4, ["sample-weekend"], [
        ("sd-20240605", "05/06/2024", "Wednesday 5 June 2024", (40, 90, 160)),
        ("sd-20240604", "04/06/2024", "Tuesday 4 June 2024", (150, 60, 50)),
        ("sd-20240603", "03/06/2024", "Monday 3 June 2024", (50, 130, 70)),
    ]),
    ("sample-weekend", "The Sample Weekend", 3, [], [  # a magazine: a zone of the daily
        ("sw-20240605", "05/06/2024", "Weekend 5 June 2024", (120, 70, 140)),
        ("sw-20240603", "03/06/2024", "Weekend 3 June 2024", (160, 120, 30)),
    ]),
]
ARTICLES = {  # two or three articles per edition: (id, page number, headline, author, paragraphs)
    "sd-20240605": [
        ("a1", 1, "Harbour bridge reopens after repairs", "Maria Lopez",
         ["The harbour bridge opened to traffic again on Wednesday morning.",
          "Engineers replaced the worn expansion joints over six weeks."]),
        ("a2", 2, "Library extends its summer hours", "Tom Okafor",
         ["The central library will stay open until nine in the evening.",
          "Volunteers will run a reading club for children on Saturdays."]),
        ("a3", 3, "Local orchestra wins national award", "Ana Petrova",
         ["The orchestra was praised for its evening performance of a new symphony."]),
    ],
    "sd-20240604": [
        ("a1", 1, "City council approves new bicycle lanes", "Sam Reid",
         ["Twelve kilometres of protected bicycle lanes will be built this year.",
          "Work starts in the old town in July."]),
        ("a2", 3, "Farmers market moves to the river park", "Lena Berg",
         ["Stalls will be set up along the river every Sunday from next week."]),
    ],
    "sd-20240603": [
        ("a1", 1, "Heatwave expected later this week", "Omar Haddad",
         ["Forecasters expect temperatures above thirty degrees by Friday.",
          "Residents are asked to check on elderly neighbours."]),
        ("a2", 2, "School robotics team heads to the finals", "Grace Kim",
         ["Their robot sorted recycling faster than any other entry."]),
    ],
    "sw-20240605": [
        ("a1", 1, "A walk along the old canal", "Ivy Chen",
         ["The towpath has been cleared from the mill to the lock gates."]),
        ("a2", 2, "Five summer recipes with fresh herbs", "Paolo Ricci",
         ["Basil, mint and dill turn simple dishes into summer meals."]),
    ],
    "sw-20240603": [
        ("a1", 1, "Inside the new city museum", "Nora Hale",
         ["The museum opens its doors with a gallery of maritime maps."]),
        ("a2", 3, "Weekend gardening: roses", "Ben Carter",
         ["Prune roses after the first bloom to encourage a second flowering."]),
    ],
}


def pdf(text):
    """A valid one-page PDF (A4) showing one line of text."""
    stream = ("BT /F1 24 Tf 60 760 Td (%s) Tj ET" % text.replace("(", "[").replace(")", "]")).encode()
    objects = [
        b"<< /Type /Catalog /Pages 2 0 R >>",
        b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
        b" /Resources << /Font << /F1 5 0 R >> >> >>",
        b"<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream),
        b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    ]
    out = bytearray(b"%PDF-1.4\n")
    offsets = []
    for i, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n%s\nendobj\n" % (i, body)
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    for o in offsets:
        out += b"%010d 00000 n \n" % o
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    return bytes(out)


def jpg(path, colour, lines, size=(300, 400)):
    img = Image.new("RGB", size, colour)
    draw = ImageDraw.Draw(img)
    for i, line in enumerate(lines):
        draw.text((16, 16 + 16 * i), line, fill=(255, 255, 255))
    img.save(path, "JPEG", quality=80)


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def edition_json(pub_id, pub_name, pages, guid, date, name, with_pages):
    ed = {
        "id": guid,
        "publicationId": pub_id,
        "publicationName": pub_name,
        "name": pub_name,
        "displayName": name,
        "date": date,
        "url": "{base}editions/%s/edition.json" % guid,
        "zipUrl": "{base}editions/%s/edition.zip" % guid,
        "popupListUrl": "{base}editions/%s/popovers.json" % guid,
    }
    if with_pages:
        ed["pages"] = [{
            "id": "%s-%d" % (guid, n),
            "pageId": "%s-%d" % (guid, n),
            "iosPid": "%s-%d" % (guid, n),
            "pageNum": n,
            "displayName": str(n),
            "url": "{base}pages/%s-%d.pdf" % (guid, n),
            "contentType": "pdf",
            "pageType": "normal",
            "isEncrypted": False,
        } for n in range(1, pages + 1)]
    return ed


# The article's tools: speak (read() is turned into the app's speech link), share, print, text size
# (the app's injected script wires the two size buttons). Icons live on the publisher's asset host.
ICONS = "https://assets.example/managedservice/assets/"
TOOLS = ('<div class="tools"><img id="btnSpeakAloud" onclick="read()" src="%sicon_speech.png" alt="Listen">'
         '<a href="infinity://share"><img src="%sicon_share.png" alt="Share"></a>'
         '<a href="infinity://print"><img src="%sicon_print.png" alt="Print"></a>'
         '<img id="btnDecreaseTextSize" src="%sicon_text_smaller.png" alt="Smaller text">'
         '<img id="btnIncreaseTextSize" src="%sicon_text_larger.png" alt="Larger text"></div>' % ((ICONS,) * 5))


def article_html(headline, author, page, paragraphs):
    body = "\n".join("<p>%s</p>" % p for p in paragraphs)
    # the text (headline, byline, paragraphs) is in the text container, read paragraph by paragraph
    # by text-to-speech; ends exactly with "</body></html>": the app injects its text-size script before that
    return ("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>%s</title>\n"
            "<meta name=\"author\" content=\"%s\">\n<meta name=\"page\" content=\"%d\">\n</head>\n<body>\n"
            "%s\n<div class=\"textContainer\">\n<h1>%s</h1>\n<p class=\"byline\">By %s</p>\n%s\n</div>\n</body></html>"
            % (headline, author, page, TOOLS, headline, author, body))


def main():
    for d in ("pages", "editions", "publications"):  # config.json is written by hand and kept
        shutil.rmtree(os.path.join(ROOT, d), ignore_errors=True)
    os.makedirs(os.path.join(ROOT, "pages"))
    for pub_id, pub_name, pages, zones, editions in PUBLICATIONS:
        write(os.path.join(ROOT, "publications", pub_id, "editions.json"), json.dumps({
            "id": pub_id, "displayName": pub_name,
            "editions": [edition_json(pub_id, pub_name, pages, g, d, n, False) for g, d, n, _ in editions]},
            indent=2))
        write(os.path.join(ROOT, "publications", pub_id, "zone-ids.json"), json.dumps(zones) + "\n")
        for guid, date, name, colour in editions:
            write_edition(pub_id, pub_name, pages, guid, date, name, colour)


def write_edition(pub_id, pub_name, pages, guid, date, name, colour):
    edir = os.path.join(ROOT, "editions", guid)
    write(os.path.join(edir, "edition.json"),
          json.dumps(edition_json(pub_id, pub_name, pages, guid, date, name, True), indent=2))
    os.makedirs(os.path.join(edir, "articles"))
    jpg(os.path.join(edir, "cover.jpg"), colour, [pub_name, name])
    for n in range(1, pages + 1):
        pid = "%s-%d" % (guid, n)
        with open(os.path.join(ROOT, "pages", pid + ".pdf"), "wb") as f:
            f.write(pdf("%s - %s - page %d" % (pub_name, name, n)))
        shade = tuple(min(255, c + 25 * n) for c in colour)
        jpg(os.path.join(ROOT, "pages", pid + ".jpg"), shade, [pub_name, name, "Page %d" % n])
        overlays = [{  # one tappable region per article on the page, bounds as fractions of the page
            "type": "article",
            "id": "%s-%s" % (guid, a[0]),  # the article's popup id
            "url": "{base}editions/%s/articles/%s.html" % (guid, a[0]),
            "bounds": [0.08, round(0.15 + 0.3 * k, 2), 0.92, round(0.4 + 0.3 * k, 2)],
        } for k, a in enumerate(a for a in ARTICLES[guid] if a[1] == n)]
        write(os.path.join(ROOT, "pages", pid + ".json"), json.dumps(overlays, indent=2) + "\n")
    popovers = []
    for aid, page, headline, author, paragraphs in ARTICLES[guid]:
        write(os.path.join(edir, "articles", aid + ".html"), article_html(headline, author, page, paragraphs))
        popovers.append({
            "id": "%s-%s" % (guid, aid),
            "pageId": "%s-%d" % (guid, page),
            "pageNum": page,
            "displayName": headline,
            "url": "{base}editions/%s/articles/%s.html" % (guid, aid),
            "thumbnailUrl": "{base}pages/%s-%d.jpg" % (guid, page),
        })
    write(os.path.join(edir, "popovers.json"), json.dumps({"popovers": popovers}, indent=2))


if __name__ == "__main__":
    main()
