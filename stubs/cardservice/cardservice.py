#!/usr/bin/env python3
"""Stand-in for the card service, which can't be reached from here.

Answers the app's requests on 127.0.0.1, port 80 (http) and 443 (https, certificate for
cards.example and cardservice.example in cards.example.pem; login and registration are taken on
https only), from its own state kept in memory. It starts from
designs.json beside it; a data file named on the command line can add users, cards, collections,
proposals and widget requests. The session cookie set at login, for the domain .example,
identifies the user on every host name.

    python3 stubs/cardservice/cardservice.py [data.json]
"""
import json
import os
import re
import secrets
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
FIELDS = ["field_name", "field_position", "field_uphone", "field_email", "field_skype", "field_font",
          "field_theme", "field_firmname", "field_address1", "field_address2", "field_page",
          "field_phone", "field_fb", "field_citation"]
IMAGES = {"bg": "bg", "logo": "logo", "avatar": "avatar",
          "dbg": "bg", "dlogo": "logo", "davatar": "avatar", "dpreface": "preface"}


class Service:
    def __init__(self):
        self.lock = threading.Lock()
        self.clock = 0
        self.users = {}      # id -> {id, email, password, role}
        self.designs = {}    # id -> {iddesign, iduser, content, ctr_date, images}
        self.cards = {}      # id -> {idbusinesscard, owner, iddesign, templateedit, code, ctr_date, images, field_...}
        self.collect = []    # [user, card, type]: type 1 collected, type 2 firm
        self.proposals = []  # [user, card, sender]
        self.requests = {}   # specialid -> [user, card]
        self.sessions = {}   # cookie -> user id

    def tick(self):
        self.clock += 1
        return self.clock

    def load(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        base = os.path.dirname(os.path.abspath(path))
        for d in data.get("designs", []):
            images = {k: open(os.path.join(base, v), "rb").read() for k, v in d.pop("images").items()}
            self.designs[d["iddesign"]] = dict(d, images=images, ctr_date=self.tick())
        for u in data.get("users", []):
            self.users[u["id"]] = dict(u)
        for c in data.get("cards", []):
            card = {k: "" for k in FIELDS}
            card.update(c, code=secrets.token_hex(8), ctr_date=self.tick(), images={})
            self.cards[c["idbusinesscard"]] = card
        self.collect += [[c["user"], c["card"], c["type"]] for c in data.get("collect", [])]
        self.proposals += [[p["user"], p["card"], p["sender"]] for p in data.get("proposals", [])]
        for r in data.get("requests", []):
            self.requests[r["specialid"]] = [r["user"], r["card"]]

    def card_json(self, card, specialid=None):
        out = {k: v for k, v in card.items() if k not in ("owner", "images")}
        if specialid is not None:
            out["specialid"] = specialid
        return out

    # --- authorization ---

    def register(self, email, password):
        if any(u["email"] == email for u in self.users.values()):
            return {"status": "error", "message": "Ten adres email jest już zarejestrowany"}, None
        uid = max(self.users, default=0) + 1
        self.users[uid] = {"id": uid, "email": email, "password": password, "role": "user"}
        return self.login(email, password)

    def login(self, email, password):
        user = next((u for u in self.users.values() if u["email"] == email), None)
        if user is None or user["password"] != password:
            return {"status": "error", "message": "Nieprawidłowy email lub hasło"}, None
        session = secrets.token_hex(16)
        self.sessions[session] = user["id"]
        return {"status": "ok", "userid": user["id"], "role": user["role"]}, session

    # --- synchronization ---

    def synchronization(self, uid, command):
        own = [self.card_json(c) for c in self.cards.values() if c["owner"] == uid]
        collect = [self.card_json(self.cards[c]) for u, c, t in self.collect if u == uid and t == 1]
        group = [self.card_json(self.cards[c]) for u, c, t in self.collect if u == uid and t == 2]
        proposal = [self.card_json(self.cards[c]) for u, c, s in self.proposals if u == uid]
        request = [self.card_json(self.cards[c], sid) for sid, (u, c) in self.requests.items() if u == uid]
        design = [self.design_json(d) for d in self.designs.values() if d["iduser"] in (0, uid)]
        lists = {"usercard": {"user": own},
                 "collection": {"collect": collect, "group": group},
                 "proposal": {"proposal": proposal, "request": request},
                 "designall": {"design": design},
                 "all": {"user": own, "collect": collect, "group": group, "proposal": proposal,
                         "request": request, "design": design}}
        if command not in lists:
            return {"status": "error", "message": "Nieznana synchronizacja"}
        out = lists[command]
        used = {c["iddesign"] for cards in out.values() for c in cards if "idbusinesscard" in c}
        out["otherDesign"] = [self.design_json(self.designs[i]) for i in sorted(used) if i in self.designs]
        out["status"] = "ok"
        return out

    def design_json(self, design):
        return {k: design[k] for k in ("iddesign", "ctr_date", "content", "iduser")}

    def image(self, kind, ident, code):
        if kind.startswith("d"):
            design = self.designs.get(ident)
            return design["images"].get(IMAGES[kind]) if design else None
        card = self.cards.get(ident)
        if card is None or card["code"] != code:
            return None
        design = self.designs.get(card["iddesign"], {"images": {}})
        return card["images"].get(kind) or design["images"].get(kind)

    # --- card actions ---

    def own_card(self, uid, card_id):
        card = self.cards.get(card_id)
        return card if card and card["owner"] == uid else None

    def take_proposal(self, uid, card_id):
        for p in self.proposals:
            if p[0] == uid and p[1] == card_id:
                self.proposals.remove(p)
                return p
        return None

    def add_to_collection(self, uid, card_id):
        if not any(u == uid and c == card_id for u, c, t in self.collect):
            self.collect.append([uid, card_id, 1])

    def propose(self, uid, card_id, sender):
        if not any(p == [uid, card_id, sender] for p in self.proposals):
            self.proposals.append([uid, card_id, sender])

    def action(self, uid, command, args, form):
        error = {"status": "error", "message": "Operacja niemożliwa"}
        if command == "createcard":
            if form.get("iddesign", b"").decode() not in {str(i) for i, d in self.designs.items() if d["iduser"] in (0, uid)}:
                return error
            card_id = max(self.cards, default=0) + 1
            self.cards[card_id] = dict({k: "" for k in FIELDS}, idbusinesscard=card_id, owner=uid,
                                       templateedit=1, code=secrets.token_hex(8), images={})
            self.fill_card(self.cards[card_id], form)
            return {"status": "ok", "idbusinesscard": card_id}
        if command == "editcard":
            card = self.own_card(uid, args.get("u"))
            if card is None:
                return error
            self.fill_card(card, form)
            return {"status": "ok"}
        if command == "deletecard":
            if self.own_card(uid, args.get("u")) is None:
                return error
            card_id = args["u"]
            del self.cards[card_id]
            self.collect = [x for x in self.collect if x[1] != card_id]
            self.proposals = [x for x in self.proposals if x[1] != card_id]
            self.requests = {s: r for s, r in self.requests.items() if r[1] != card_id}
            return {"status": "ok"}
        if command == "sendproposition":
            target = next((u["id"] for u in self.users.values() if u["email"] == args.get("e")), None)
            if self.own_card(uid, args.get("u")) is None or target is None or target == uid:
                return error
            self.propose(target, args["u"], uid)
            return {"status": "ok"}
        if command in ("acceptproposition", "declineproposition", "acceptsendproposition"):
            card_id = args.get("p") if command == "acceptsendproposition" else args.get("u")
            if command == "acceptsendproposition" and self.own_card(uid, args.get("u")) is None:
                return error
            proposal = self.take_proposal(uid, card_id)
            if proposal is None:
                return error
            if command != "declineproposition":
                self.add_to_collection(uid, card_id)
            if command == "acceptsendproposition":
                self.propose(proposal[2], args["u"], uid)
            return {"status": "ok"}
        if command in ("acceptrequest", "declinerequest", "acceptsendrequest"):
            request = self.requests.get(args.get("i"))
            own = next((c["idbusinesscard"] for c in self.cards.values() if c["owner"] == uid), None)
            if request is None or request[0] != uid or (command == "acceptsendrequest" and own is None):
                return error
            del self.requests[args["i"]]
            if command != "declinerequest":
                self.add_to_collection(uid, request[1])
            if command == "acceptsendrequest":
                self.propose(self.cards[request[1]]["owner"], own, uid)
            return {"status": "ok"}
        return error

    def fill_card(self, card, form):
        for name, value in form.items():
            if name in FIELDS:
                card[name] = value.decode("utf-8")
            elif name.endswith("_image"):
                card["images"][name[:-len("_image")]] = value
        if "iddesign" in form:
            card["iddesign"] = int(form["iddesign"])
        card["ctr_date"] = self.tick()


def multipart(body, content_type):
    boundary = re.search(r'boundary="?([^";]+)"?', content_type).group(1).encode()
    form = {}
    for part in body.split(b"--" + boundary)[1:-1]:
        head, _, value = part[2:].partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]*)"', head).group(1).decode()
        form[name] = value[:-2]
    return form


class Handler(BaseHTTPRequestHandler):
    service = None

    def answer(self, code, body, content_type="application/json", cookie=None):
        if isinstance(body, dict):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", "session=%s; Domain=.example; Path=/" % cookie)
        self.end_headers()
        self.wfile.write(body)

    def user(self):
        match = re.search(r"session=(\w+)", self.headers.get("Cookie", ""))
        return self.service.sessions.get(match.group(1)) if match else None

    def do_GET(self):
        match = re.fullmatch(r"/api/resource/(\w+)/[bd]/(\d+)(?:/c/(\w+))?", self.path)
        with self.service.lock:
            data = self.service.image(match.group(1), int(match.group(2)), match.group(3)) \
                if match and match.group(1) in IMAGES else None
        if data is None:
            self.answer(404, b"", "text/plain")
        else:
            self.answer(200, data, "application/octet-stream")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        content_type = self.headers.get("Content-Type", "")
        if content_type.startswith("multipart/form-data"):
            form = multipart(body, content_type)
        else:
            form = {k: v[0].encode("utf-8") for k, v in parse_qs(body.decode("utf-8")).items()}
        path = self.path.rstrip("/").split("/")
        with self.service.lock:
            if path[1:3] == ["api", "authorization"] and path[3] in ("login", "register") \
                    and isinstance(self.connection, ssl.SSLSocket):
                email = form.get("email", b"").decode("utf-8")
                password = form.get("password", b"").decode("utf-8")
                result, cookie = getattr(self.service, path[3])(email, password)
                return self.answer(200, result, cookie=cookie)
            uid = self.user()
            if uid is None:
                return self.answer(200, {"status": "error", "message": "Brak sesji, zaloguj się"})
            if path[1:3] == ["api", "synchronization"] and len(path) == 4:
                return self.answer(200, self.service.synchronization(uid, path[3]))
            if path[1:3] == ["api", "api"] and len(path) >= 4:
                names = path[4::2]
                values = [unquote(v) for v in path[5::2]]
                args = {n: int(v) if v.isdigit() else v for n, v in zip(names, values)}
                return self.answer(200, self.service.action(uid, path[3], args, form))
        self.answer(404, {"status": "error", "message": "Nieznany adres"})


def main():
    service = Service()
    service.load(os.path.join(HERE, "designs.json"))
    for path in sys.argv[1:]:
        service.load(path)
    Handler.service = service
    http = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
    https = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "cards.example.pem"))
    https.socket = context.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    print("card service listening on 127.0.0.1:80 and :443", flush=True)
    http.serve_forever()


if __name__ == "__main__":
    main()
