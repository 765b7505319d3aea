#!/usr/bin/env python3
"""The team-hub API stand-in: a small working replacement of the server that the widgets ask, run
as its own process on 127.0.0.1:443. It computes every answer from data.json beside it:
GET /api/mobile/v1/widgets/teams/{id}?region_id={r} (or venues/{id}) answers the entity and its
upcoming event (the earliest not yet started) and last one (the latest started), with Russian
labels; an unknown entity or region gets 404. Logos come from logos/. At its first start it makes
tls/, a certificate for the hosts in the hosts file and the truststore that the app's JVM is given."""
import datetime
import json
import os
import re
import ssl
import subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
MONTHS = ["января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября",
          "октября", "ноября", "декабря"]
DAYS = ["пн", "вт", "ср", "чт", "пт", "сб", "вс"]


def certificate():
    tls = os.path.join(HERE, "tls")
    if not os.path.exists(os.path.join(tls, "truststore.p12")):
        os.makedirs(tls, exist_ok=True)
        hosts = open(os.path.join(HERE, "hosts")).read().split("\n")[1].split()[1:]
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=teamhub.example", "-addext",
                        "subjectAltName=" + ",".join("DNS:" + host for host in hosts),
                        "-keyout", os.path.join(tls, "key.pem"), "-out", os.path.join(tls, "cert.pem")],
                       check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "teamhub", "-storetype", "PKCS12",
                        "-file", os.path.join(tls, "cert.pem"), "-keystore", os.path.join(tls, "truststore.p12"),
                        "-storepass", "teamhub"], check=True, capture_output=True)
    return os.path.join(tls, "cert.pem"), os.path.join(tls, "key.pem")


def event(data, item, entity_kind, entity_id, now):
    teams = {team["id"]: team["name"] for team in data["teams"]}
    venue = next(v for v in data["venues"] if v["id"] == item["venue"])
    start = item["start"]
    sides = [item["home"], item["away"]]
    opponent = ""
    if entity_kind == "teams":
        opponent = teams[sides[1] if sides[0] == entity_id else sides[0]]
    started = start <= now
    return {
        "event_id": item["id"],
        "title": teams[item["home"]] + " — " + teams[item["away"]],
        "opponent": opponent,
        "date_label": "%s, %d %s" % (DAYS[start.weekday()], start.day, MONTHS[start.month - 1]),
        "time_label": start.strftime("%H:%M") if item["time"] else "",
        "time_known": item["time"] is not None,
        "location": venue["name"] + ", " + venue["address"],
        "streams": [{"url": url} for url in item["streams"]],
        "score": item["score"] if started else "",
        "result_dop": item["result_dop"] if started else "",
    }


def answer(kind, entity_id, region):
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as file:
        data = json.load(file)
    entities = data["teams" if kind == "teams" else "venues"]
    entity = next((e for e in entities if e["id"] == entity_id and e["region"] == region), None)
    if entity is None or region not in data["regions"]:
        return None
    now = datetime.datetime.now()
    today = now.replace(hour=0, minute=0, second=0, microsecond=0)
    events = []
    for item in data["events"]:
        mine = entity_id in (item["home"], item["away"]) if kind == "teams" else item["venue"] == entity_id
        if mine:
            hour, minute = map(int, (item["time"] or "00:00").split(":"))
            events.append(dict(item, start=today + datetime.timedelta(days=item["day"], hours=hour, minutes=minute)))
    events.sort(key=lambda item: item["start"])
    upcoming = [item for item in events if item["start"] > now]
    past = [item for item in events if item["start"] <= now]
    return {"data": {
        "format_version": 2,
        "entity": {"id": entity_id, "title": entity["name"], "image_url": entity["image"]},
        "upcoming": event(data, upcoming[0], kind, entity_id, now) if upcoming else None,
        "last": event(data, past[-1], kind, entity_id, now) if past else None,
    }}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        api = re.fullmatch(r"/api/mobile/v1/widgets/(teams|venues)/(\d+)", url.path)
        logo = re.fullmatch(r"/logos/(\w+\.png)", url.path)
        if api:
            region = parse_qs(url.query).get("region_id", ["1"])[0]
            body = answer(api.group(1), int(api.group(2)), int(region)) if region.isdigit() else None
            if body is not None:
                return self.reply(200, "application/json", json.dumps(body, ensure_ascii=False).encode())
        elif logo and os.path.exists(os.path.join(HERE, "logos", logo.group(1))):
            with open(os.path.join(HERE, "logos", logo.group(1)), "rb") as file:
                return self.reply(200, "image/png", file.read())
        self.reply(404, "application/json", b'{"error": "not found"}')

    def reply(self, status, kind, body):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(*certificate())
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("team-hub stand-in on https://127.0.0.1:443", flush=True)
    server.serve_forever()
