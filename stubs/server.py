#!/usr/bin/env python3
"""Replacement for the app's PHP backend, which can't be had: one process, Python standard
library only, data in memory and pictures in a folder. It does the work of every endpoint the
app calls (android/..., android/do/..., extern/v/...) and of Landing's IP lookup (ip).

    python3 stubs/server.py [--port 8765] [--pictures DIR]

prints "listening on http://127.0.0.1:PORT/"; the app reaches it through -Dwelnozo.server=<that URL>.
admin/ban.php (id, minutes) stands in for the moderators' upload ban; settings.php then warns that user.
"""
import argparse
import base64
import datetime
import html
import json
import math
import os
import random
import re
import tempfile
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PAGE = 20
SIZES = ("klein", "mitte", "normal")
LOCK = threading.RLock()
USERS = {}          # id -> user dict
FAVORITES = set()   # (liker, liked): the liker's favourites (ilike.php)
LIKED_ME = {}       # (liked, liker) -> seen: the liked user's liked-me list (likeme.php)
VISITS = {}         # (visited, visitor) -> [time, seen]
BLOCKS = set()      # (blocker, blocked)
CHATS = {}          # (owner, other) -> [{"who": "me"|"you", "text", "time", "read"}]
PHONES = set()      # (calling code, number) already asked for
PUSHES = []         # push_send.php records; nothing is sent
PICTURES = None     # folder with klein/, mitte/, normal/


def now():
    return int(time.time())


def years(user):
    today = datetime.date.today()
    born = (user["byear"], user["bmonth"] + 1, user["bday"])
    return today.year - born[0] - ((today.month, today.day) < born[1:])


def status(seconds):
    return "online" if seconds < 120 else "idle" if seconds < 1800 else "offline"


def live(uid):
    user = USERS.get(uid)
    return user if user and not user["deleted"] else None


def blocked(a, b):
    return (a, b) in BLOCKS or (b, a) in BLOCKS


def placeholder():
    """The picture shown for users without one: a plain grey 3:4 PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + b"\xbd\xbd\xbd" * 60 for _ in range(80))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 60, 80, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


NOPIC = placeholder()


def picture_url(base, name, size="mitte"):
    return f"{base}extern/v/bilder/{size}/{name if name != 'nopic' else 'nopic.jpg'}"


def pictures_of(user):
    """Picture names, the profile picture first."""
    pics = list(user["pics"])
    if user["profilpic"] in pics:
        pics.remove(user["profilpic"])
        pics.insert(0, user["profilpic"])
    return pics


def place(geocoder):
    """Town and country code from the Gson-serialised List<Address> the app sends."""
    try:
        address = json.loads(geocoder)[0]
    except (ValueError, IndexError, KeyError, TypeError):
        return "", ""
    town = address.get("mLocality") or address.get("mSubAdminArea") or address.get("mAdminArea") or ""
    return town, (address.get("mCountryCode") or "").lower()


def to_float(value):
    try:
        return float(value)
    except (TypeError, ValueError):
        return None


def distance(lat1, lon1, lat2, lon2):
    if None in (lat1, lon1, lat2, lon2):
        return float("inf")
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(a))


def row(base, user):
    seconds = now() - user["lastseen"]
    return {"image": picture_url(base, user["profilpic"]), "status": status(seconds), "lastonlineseconds": seconds,
            "wohnort": user["wohnort"], "nickname": user["name"], "years": years(user), "userid": user["id"]}


def account(user, **extra):
    return dict(extra, logid=user["id"], name=user["name"], geschlecht=user["gender"], land=user["land"],
                profilpic=user["profilpic"], premium=user["premium"], longitude=user["longitude"],
                latitude=user["latitude"], search_agevon=user["agevon"], search_agebis=user["agebis"],
                search_geschlecht=user["searchgender"])


def new_id():
    while True:
        uid = str(random.randint(1000000, 9999999))
        if uid not in USERS:
            return uid


# ---- android/ -------------------------------------------------------------------------------

def landing(p, base):
    user = live(p.get("logid", ""))
    if not user:
        return {"status": "deleted"}
    user["lastseen"] = now()
    return account(user, status="ok")


def signin(p, base):
    for user in USERS.values():
        if not user["deleted"] and user["email"].lower() == p.get("email", "").strip().lower() \
                and user["password"] == p.get("password", ""):
            user["lastseen"] = now()
            return account(user, status="ok")
    return {"status": "wrong"}


def signup(p, base):
    uid = new_id()
    town, land = place(p.get("geocoder", ""))
    gender = p.get("gender", "")
    user = {"id": uid, "name": p.get("name", ""), "email": p.get("email", "").strip(), "password": p.get("password", ""),
            "gender": gender, "bday": int(p.get("bday_day") or 1), "bmonth": int(p.get("bday_month") or 0),
            "byear": int(p.get("bday_year") or 1901), "ip": p.get("ip", ""), "deviceid": p.get("deviceid", ""),
            "longitude": p.get("longitude", ""), "latitude": p.get("latitude", ""), "wohnort": town, "land": land,
            "profilpic": "nopic", "pics": [], "premium": 0, "agevon": "18", "agebis": "60",
            "searchgender": "female" if gender == "male" else "male", "lastseen": now(), "deleted": False,
            "fragebogen": {str(i): {"antwort": ""} for i in range(1, 19)}, "token": "", "banned_until": 0}
    USERS[uid] = user
    return {"logid": uid, "land": land, "geschlecht": gender, "profilpic": "nopic", "longitude": user["longitude"],
            "latitude": user["latitude"], "search_agevon": user["agevon"], "search_agebis": user["agebis"],
            "search_geschlecht": user["searchgender"]}


def search(p, base):
    me = p.get("logid", "")
    gender = p.get("search_geschlecht", "beide")
    low, high = int(p.get("agevon") or 18), int(p.get("agebis") or 99)
    lat, lon = to_float(p.get("latitude")), to_float(p.get("longitude"))
    found = [u for u in USERS.values() if u["id"] != me and not u["deleted"] and not blocked(me, u["id"])
             and (gender not in ("male", "female") or u["gender"] == gender) and low <= years(u) <= high]
    found.sort(key=lambda u: (distance(lat, lon, to_float(u["latitude"]), to_float(u["longitude"])), u["id"]))
    page = max(1, int(p.get("page") or 1))
    return [row(base, u) for u in found[(page - 1) * PAGE:page * PAGE]]


def people(me, ids, base):
    return [row(base, USERS[i]) for i in ids if live(i) and not blocked(me, i)]


def likeme(p, base):
    me = p.get("logid", "")
    mine = sorted((k for k in LIKED_ME if k[0] == me), key=lambda k: k[1])
    for key in mine:
        LIKED_ME[key] = True
    return people(me, [liker for _, liker in mine], base)


def ilike(p, base):
    me = p.get("logid", "")
    return people(me, sorted(liked for liker, liked in FAVORITES if liker == me), base)


def visitors(p, base):
    me = p.get("logid", "")
    mine = sorted((k for k in VISITS if k[0] == me), key=lambda k: -VISITS[k][0])
    for key in mine:
        VISITS[key][1] = True
    return people(me, [visitor for _, visitor in mine], base)


def contacts(p, base):
    me = p.get("logid", "")
    result = []
    for (owner, other), lines in sorted(CHATS.items(), key=lambda c: -c[1][-1]["time"] if c[1] else 0):
        user = live(other)
        if owner == me and lines and user and not blocked(me, other):
            seconds = now() - user["lastseen"]
            result.append({"image": picture_url(base, user["profilpic"]), "nickname": user["name"],
                           "status": status(seconds), "userid": other, "lastonlineseconds": seconds,
                           "newmsg": 1 if any(not line["read"] for line in lines) else 0})
    return result


def profile(p, base):
    user = USERS.get(p.get("userid", ""))
    if not user:
        return None
    pics = pictures_of(user) or ["nopic"]
    return {"nickname": user["name"], "wohnort": user["wohnort"], "land": user["land"], "gender": user["gender"],
            "searchgender": user["searchgender"], "agevon": user["agevon"], "agebis": user["agebis"],
            "years": years(user), "pics": [picture_url(base, n) for n in pics],
            "lastonlineseconds": now() - user["lastseen"]}


def settings(p, base):
    # bmonth as a calendar month (1-12); the app stores and sends Calendar's 0-based months
    user = live(p.get("logid", ""))
    if not user:
        return None
    return {"nickname": user["name"], "warnings": "yes" if user["banned_until"] else "no", "bday": user["bday"], "bmonth": user["bmonth"] + 1,
            "byear": user["byear"], "wohnort": user["wohnort"], "profilpic": user["profilpic"]}


def gallery(p, base):
    user = USERS.get(p.get("userid", ""))
    return [picture_url(base, n) for n in pictures_of(user)] if user else []


def check_if_banned(p, base):
    user = USERS.get(p.get("id", ""))
    left = max(0, user["banned_until"] - now()) if user else 0
    return {"banned": "yes" if left else "no", "hours": str(left // 3600), "minutes": str(left % 3600 // 60)}


# ---- android/do/ ----------------------------------------------------------------------------

def with_user(action):
    def handler(p, base):
        user = live(p.get("logid", ""))
        if user:
            return action(user, p)
        return None
    return handler


def online(user, p):
    user["lastseen"] = now()
    return {}


def check_email(p, base):
    email = p.get("email", "").strip()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[A-Za-z]{2,}", email):
        return {"answer": "invalid"}
    taken = any(u["email"].lower() == email.lower() and not u["deleted"] for u in USERS.values())
    return {"answer": "taken" if taken else "ok"}


def check_phone(p, base):
    number = (p.get("land_tel_code", ""), re.sub(r"\D", "", p.get("phone", "")).lstrip("0"))
    if number in PHONES:
        return {"answer": "phone in database"}
    PHONES.add(number)
    return {"answer": "ok"}


def push_register(p, base):
    user = live(p.get("logid", ""))
    if user:
        user["token"] = p.get("token", "")
    return []


def push_send(p, base):
    PUSHES.append({k: p.get(k, "") for k in ("type", "userid", "land", "gender")})
    return []


def updatelocation(user, p):
    user["longitude"], user["latitude"] = p.get("longitude", ""), p.get("latitude", "")
    town, land = place(p.get("geocoder", ""))
    if town:
        user["wohnort"] = town
    if land:
        user["land"] = land
    return []


def lastsearch(user, p):
    user["searchgender"], user["agevon"], user["agebis"] = p.get("geschlecht", ""), p.get("altervon", ""), p.get("alterbis", "")
    return {}


def updatebday(user, p):
    user["bday"], user["bmonth"], user["byear"] = int(p["bday"]), int(p["bmonth"]), int(p["byear"])
    return []


def updatenickname(user, p):
    user["name"] = p.get("nickname", user["name"])
    return []


def picture_name(url):
    return url.rsplit("/", 1)[-1]


def deletephoto(user, p):
    name = picture_name(p.get("deletepic", ""))
    if name in user["pics"]:
        user["pics"].remove(name)
        if user["profilpic"] == name:
            user["profilpic"] = user["pics"][0] if user["pics"] else "nopic"
    return []


def profilephoto(user, p):
    name = picture_name(p.get("profilepic", ""))
    if name in user["pics"]:
        user["profilpic"] = name
    return []


def update_db_bildname(user, p):
    name = picture_name(p.get("bildname", ""))
    if name and name not in user["pics"] and all(os.path.exists(os.path.join(PICTURES, s, name)) for s in SIZES):
        user["pics"].append(name)
        if user["profilpic"] == "nopic":
            user["profilpic"] = name
        return "ok"
    return "unknown picture"


def vip(user, p):
    user["premium"] = int(p.get("till") or 0)
    return []


def deleteuser(user, p):
    user["deleted"] = True
    return {}


def ban(p, base):
    user = USERS.get(p.get("id", ""))
    if user:
        user["banned_until"] = now() + int(p.get("minutes") or 0) * 60
    return {}


# ---- extern/v/ ------------------------------------------------------------------------------

def newmsg(user, p):
    return {"answer": sum(1 for (owner, _), lines in CHATS.items() if owner == user["id"]
                          for line in lines if not line["read"])}


def newlikes(user, p):
    return {"answer": sum(1 for (liked, _), seen in LIKED_ME.items() if liked == user["id"] and not seen)}


def newvisits(user, p):
    return {"answer": sum(1 for (visited, _), (_, seen) in VISITS.items() if visited == user["id"] and not seen)}


def messages(user, p):
    lines = CHATS.get((user["id"], p.get("userid", "")), [])
    if p.get("mach") == "checknew":
        fresh = [line for line in lines if not line["read"]]
        for line in fresh:
            line["read"] = True
        return [{"message": html.escape(line["text"])} for line in fresh]
    for line in lines:
        line["read"] = True
    return [{line["who"]: html.escape(line["text"])} for line in lines]


def chatsend(user, p):
    other = live(p.get("userid", ""))
    if not other or (other["id"], user["id"]) in BLOCKS:
        return {"answer": "geblockt"}
    CHATS.setdefault((other["id"], user["id"]), []).append({"who": "you", "text": p.get("text", ""), "time": time.time(), "read": False})
    return {"answer": "ok"}


def saveownmsg(user, p):
    CHATS.setdefault((user["id"], p.get("userid", "")), []).append({"who": "me", "text": p.get("msg", ""), "time": time.time(), "read": True})
    return {}


def pair(action):
    def handler(user, p):
        other = p.get("userid", "")
        return action(user["id"], other)
    return with_user(handler)


def deletecontact(me, other):
    CHATS.pop((me, other), None)
    return {}


def visit(me, other):
    if me != other and live(other):
        VISITS[(other, me)] = [time.time(), False]
    return {}


def block(me, other):
    BLOCKS.add((me, other))
    return {}


def android_block(me, other):
    return "blocked" if (me, other) in BLOCKS else "ok"


def dislike(me, other):
    FAVORITES.discard((me, other))
    return {}


def dislike_likeme(me, other):
    LIKED_ME.pop((other, me), None)
    return {}


def checkifliked(me, other):
    return "liked" if (me, other) in FAVORITES else "no"


def like(me, other):
    FAVORITES.add((me, other))
    return "ok"


def likedb(me, other):
    LIKED_ME.setdefault((other, me), False)
    return "ok"


def bildupload(p, base):
    name = picture_name(p.get("bildname", ""))
    if not re.fullmatch(r"\d+\.jpg", name):
        return {"answer": "bad name"}
    for size in SIZES:
        with open(os.path.join(PICTURES, size, name), "wb") as f:
            f.write(base64.b64decode(p.get(size, "")))
    return {"answer": "tadaa"}


def fragebogenupdate(user, p):
    user["fragebogen"] = {str(i): {"antwort": p.get(f"antwort{i}", "")} for i in range(1, 19)}
    return "ok"


ROUTES = {
    "android/landing.php": landing, "android/signin.php": signin, "android/signup.php": signup,
    "android/search.php": search, "android/likeme.php": likeme, "android/ilike.php": ilike,
    "android/visitors.php": visitors, "android/contacts.php": contacts, "android/profile.php": profile,
    "android/settings.php": settings, "android/gallery.php": gallery, "android/check_if_banned.php": check_if_banned,
    "android/do/timestamp.php": lambda p, base: str(now()),
    "android/do/online.php": with_user(online), "android/do/leave.php": with_user(online),
    "android/do/check_if_email_exists.php": check_email, "android/do/check_if_phone_exists.php": check_phone,
    "android/do/push_register.php": push_register, "android/do/push_send.php": push_send,
    "android/do/updatelocation.php": with_user(updatelocation), "android/do/lastsearch.php": with_user(lastsearch),
    "android/do/updatebday.php": with_user(updatebday), "android/do/updatenickname.php": with_user(updatenickname),
    "android/do/deletephoto.php": with_user(deletephoto), "android/do/profilephoto.php": with_user(profilephoto),
    "android/do/update_db_bildname.php": with_user(update_db_bildname), "android/do/vip.php": with_user(vip),
    "android/do/deleteuser.php": with_user(deleteuser), "admin/ban.php": ban,
    "extern/v/android_newmsg.php": with_user(newmsg), "extern/v/android_newlikes.php": with_user(newlikes),
    "extern/v/android_newvisits.php": with_user(newvisits), "extern/v/android_messages.php": with_user(messages),
    "extern/v/alldevices_chatsend.php": with_user(chatsend), "extern/v/alldevices_saveownmsg.php": with_user(saveownmsg),
    "extern/v/alldevices_deletecontact.php": pair(deletecontact), "extern/v/alldevices_visit.php": pair(visit),
    "extern/v/alldevices_block.php": pair(block), "extern/v/android_block.php": pair(android_block),
    "extern/v/alldevices_dislike.php": pair(dislike), "extern/v/alldevices_dislike_likeme.php": pair(dislike_likeme),
    "extern/v/alldevices_checkifliked.php": pair(checkifliked), "extern/v/alldevices_like.php": pair(like),
    "extern/v/alldevices_likedb.php": pair(likedb), "extern/v/android_bildupload.php": bildupload,
    "extern/v/alldevices_fragebogenupdate.php": with_user(fragebogenupdate),
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.answer()

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode())

    def answer(self, body=""):
        url = urlsplit(self.path)
        params = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        params.update({k: v[-1] for k, v in parse_qs(body, keep_blank_values=True).items()})
        path = url.path.lstrip("/")
        base = f"http://{self.headers.get('Host')}/"
        with LOCK:
            if path == "ip":
                return self.send(200, self.client_address[0], "text/plain")
            if re.fullmatch(r"extern/v/bilder/(klein|mitte|normal)/nopic\.jpg", path):
                return self.send(200, NOPIC, "image/png")
            picture = re.fullmatch(r"extern/v/bilder/(klein|mitte|normal)/(\d+\.jpg)", path)
            if picture and os.path.exists(os.path.join(PICTURES, *picture.groups())):
                with open(os.path.join(PICTURES, *picture.groups()), "rb") as f:
                    return self.send(200, f.read(), "image/jpeg")
            questionnaire = re.fullmatch(r"extern/v/fragebogen/\d\d/\d\d/(\d+)\.json", path)
            if questionnaire and questionnaire.group(1) in USERS:
                return self.send(200, json.dumps(USERS[questionnaire.group(1)]["fragebogen"]), "application/json")
            route = ROUTES.get(path)
            result = route(params, base) if route else None
        if result is None:
            return self.send(404, json.dumps({"error": "not found"}), "application/json")
        if isinstance(result, str):
            return self.send(200, result, "text/plain")
        return self.send(200, json.dumps(result), "application/json")

    def send(self, code, data, kind):
        data = data.encode() if isinstance(data, str) else data
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    global PICTURES
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--pictures", default=None)
    args = parser.parse_args()
    PICTURES = args.pictures or tempfile.mkdtemp(prefix="welnozo-pictures-")
    for size in SIZES:
        os.makedirs(os.path.join(PICTURES, size), exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on http://127.0.0.1:{server.server_address[1]}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
