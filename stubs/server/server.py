#!/usr/bin/env python3
# Stand-in for the app's backend (not the real server), for local runs and tests; see the docstring.
"""Stand-in for the backend of the Bintang field-sales app (id.cynelia.bintang), for local runs and
tests; it is not the real server. It serves the requests listed in shared/reference/server-api.md
and does their work on in-memory state seeded anew from seed.json at every start: sessions,
attendance, sell-out, POSM, pricing, competitor activities, profile data, team-leader outlet checks,
and uploaded files (kept under --data DIR). Python 3 standard library only.

    python3 stubs/server/server.py [--port 8765] [--host 127.0.0.1] [--data DIR]

Every application answer is HTTP 200 with a JSON object holding "status" (and "message" when not
ok); unknown paths answer 404.
"""

import argparse
import datetime
import email.parser
import html
import json
import math
import mimetypes
import os
import re
import secrets
import struct
import sys
import tempfile
import threading
import traceback
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

APP_VERSION = "2.1.0"
HERE = os.path.dirname(os.path.abspath(__file__))
MONTHS = ["Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September",
          "Oktober", "November", "Desember"]
MSG_SESSION = "Sesi habis, silakan login kembali"
MSG_VERSION = "Versi aplikasi tidak didukung lagi, silakan perbarui aplikasi"
# file URL path -> file area (a sub-directory of DIR, and a key of seed "files")
FILE_ROUTES = {"/files/logo_brand": "logo", "/files/logo_sku": "logo", "/files/posm": "posm",
               "/files/ca": "ca", "/files/img_db": "db", "/files/file_db": "db",
               "/files/img_db_tl": "db_tl", "/files/file_db_tl": "db_tl"}


class Reply(Exception):
    """A non-ok application answer: HTTP 200 with {status, message}."""
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def fail(message, status="error"):
    raise Reply(status, message)


def solid_png(hex_colour, size=64):
    rgb = bytes.fromhex(hex_colour.lstrip("#"))
    raw = (b"\x00" + rgb * size) * size
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def to_int(value, what, allow_empty=True):
    value = (value or "").strip()
    if value == "" and allow_empty:
        return 0
    if not re.fullmatch(r"\d{1,9}", value):
        fail(f"{what} harus berupa angka")
    return int(value)


def to_float(value, what):
    try:
        number = float((value or "").strip())
    except ValueError:
        number = math.nan
    if not math.isfinite(number):
        fail(f"{what} tidak valid")
    return number


def nz(text):
    """Empty optional text -> JSON null."""
    return text if text not in (None, "") else None


def parse_date(text, what):
    try:
        return datetime.date(*map(int, re.fullmatch(r"(\d{4})-(\d{1,2})-(\d{1,2})", text.strip()).groups()))
    except (AttributeError, ValueError):
        fail(f"{what} tidak valid")


class Store:
    """All state; every request runs under one lock."""

    def __init__(self, seed, data_dir):
        self.lock = threading.Lock()
        self.data_dir = data_dir
        self.settings = seed["settings"]
        self.periode = seed.get("periode")
        self.spg = {u["id"]: dict(u, token=None, db=dict(u.get("db", {})), absen=self.blank_absen()) for u in seed["spg"]}
        self.tl = {u["id"]: dict(u, token=None, db=dict(u.get("db", {})), absen=self.blank_absen()) for u in seed["tl"]}
        self.outlets = {o["id"]: dict(o) for o in seed["outlets"]}
        self.brands, self.skus = seed["brands"], {s["id"]: s for s in seed["skus"]}
        self.brands_c, self.skus_c = seed["brands_c"], {s["id"]: s for s in seed["skus_c"]}
        self.posm_types, self.ca_promo, self.ca_merch = seed["posm_types"], seed["ca_promo"], seed["ca_merch"]
        self.database_bp, self.database_tl = seed["database_bp"], seed["database_tl"]
        self.meta_profile = seed["meta_profile"]
        self.posm = [dict(p) for p in seed.get("posm", [])]
        self.pricing = [dict(p) for p in seed.get("pricing", [])]
        self.ca = [dict(c) for c in seed.get("ca_data", [])]
        for c in self.ca:
            c["periode_1"] = parse_date(c["periode_1"], "periode").isoformat()
            c["periode_2"] = parse_date(c["periode_2"], "periode").isoformat()
        self.next_id = 1000
        # (spg_id, date iso, location_id, sku_id) -> [pcs, carton]
        self.sellout = {}
        today = datetime.date.today()
        for s in seed.get("sellout", []):
            day = (today - datetime.timedelta(days=s.get("days_ago", 0))).isoformat()
            self.sellout[(s["spg_id"], day, s["location_id"], s["sku_id"])] = [int(s["pcs"]), int(s["carton"])]
        self.files = {}  # (area, name) -> bytes of seeded placeholders
        for area, names in seed.get("files", {}).items():
            for name, spec in names.items():
                self.files[(area, name)] = solid_png(spec) if spec.startswith("#") else spec.encode()

    @staticmethod
    def blank_absen():
        return {"status": "out", "location_id": None, "last_location_id": None, "notes": None,
                "last_notes": None, "photos": []}

    def new_id(self):
        self.next_id += 1
        return str(self.next_id)

    # ---- files ----
    def save_upload(self, area, upload, prefix):
        if not upload or not upload[1]:
            fail("File belum dipilih")
        original = re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(upload[0] or "file"))[-60:] or "file"
        name = f"{prefix}_{datetime.datetime.now():%Y%m%d%H%M%S}_{secrets.token_hex(4)}_{original}"
        os.makedirs(os.path.join(self.data_dir, area), exist_ok=True)
        with open(os.path.join(self.data_dir, area, name), "wb") as f:
            f.write(upload[1])
        return name

    def read_file(self, area, name):
        if not name or "/" in name or "\\" in name or name.startswith("."):
            return None
        path = os.path.join(self.data_dir, area, name)
        if os.path.isfile(path):
            with open(path, "rb") as f:
                return f.read()
        return self.files.get((area, name))

    # ---- derived values ----
    def sku_units(self, sku_id, pcs, carton):
        return pcs + carton * max(int(self.skus[sku_id]["carton"]), 0) if sku_id in self.skus else pcs

    def akumulasi(self, location_id):
        month = datetime.date.today().isoformat()[:7]
        return int(self.outlets[location_id].get("akumulasi", 0)) + sum(
            self.sku_units(k[3], *v) for k, v in self.sellout.items() if k[2] == location_id and k[1][:7] == month)

    def periode_text(self):
        today = datetime.date.today()
        return self.periode or f"{MONTHS[today.month - 1]} {today.year}"

    def location(self, oid):
        o = self.outlets[oid]
        return {"id": o["id"], "target_id": o["target_id"], "target": str(o["target"]),
                "akumulasi": str(self.akumulasi(oid)), "name": o["name"], "area": o["area"],
                "lon": o["lon"], "lat": o["lat"], "verified": o["verified"],
                "brands": [{"name": b["name"], "target": str(b["target"])} for b in o["brands"]]}

    def location_object(self, oid):
        if not oid:
            return {"id": "", "name": "", "lon": "0", "lat": "0", "verified": "0"}
        o = self.outlets[oid]
        return {"id": o["id"], "name": o["name"], "lon": str(o["lon"] if o["lon"] is not None else 0),
                "lat": str(o["lat"] if o["lat"] is not None else 0), "verified": o["verified"]}

    def team_outlets(self, tl):
        ids = {oid for u in self.spg.values() if u.get("tl_id") == tl["id"] for oid in u["outlets"]}
        return sorted(ids, key=int)

    def outlet_by_target(self, user, target_id):
        for oid in user["outlets"]:
            if self.outlets[oid]["target_id"] == target_id:
                return oid
        fail("Data outlet sudah berubah, data dimuat ulang", "error-menu")

    @staticmethod
    def db_list(user):
        return [{"key": k, "value": v} for k, v in user["db"].items() if v not in (None, "")]

    def posm_list(self, user):
        targets = {self.outlets[o]["target_id"] for o in user["outlets"]}
        keys = ("id", "target_id", "type", "posm_type", "description", "filename", "brand_c_id", "brand_id")
        return [{k: p[k] for k in keys} for p in self.posm if p["target_id"] in targets]

    def pricing_list(self, user, kind):
        return [{"id": p["id"], "sku_id" if kind == "mbi" else "sku_c_id": p["sku_id"], "location_id": p["location_id"],
                 "price_pcs": p["price_pcs"], "price_promo": p["price_promo"] or "", "description": nz(p["description"])}
                for p in self.pricing if p["type"] == kind and p["location_id"] in user["outlets"]]

    def mech(self, mech_id):
        for group in self.ca_promo:
            for m in group["mechs"]:
                if m["id"] == mech_id:
                    return group, m
        return None, None

    def ca_list(self, user):
        out = []
        for c in self.ca:
            if c["location_id"] not in user["outlets"]:
                continue
            group, m = self.mech(c["mech_id"])
            parts = [f"{m[f'title_{i}']}: {c[f'field_{i}']}" for i in (1, 2) if m and m[f"title_{i}"]]
            merch = [x["name"] for x in self.ca_merch if x["id"] in c["merch"]]
            if merch:
                parts.append("merchandise: " + ", ".join(merch))
            full = f"{group['name']} - {m['name']}" if m else "Promo"
            out.append({"id": c["id"], "brand_c_id": c["brand_c_id"], "full_text": full + (f" ({'; '.join(parts)})" if parts else ""),
                        "description": nz(c["description"]), "img_posm": c["img_posm"], "img_act": c["img_act"],
                        "location_id": c["location_id"], "periode_1": c["periode_1"], "periode_2": c["periode_2"],
                        "mech_id": c["mech_id"], "field_1": nz(c["field_1"]), "field_2": nz(c["field_2"]), "merch": c["merch"]})
        return out

    def today_sellout(self, user, oid):
        today = datetime.date.today().isoformat()
        return {k[3]: v for k, v in self.sellout.items() if k[0] == user["id"] and k[1] == today and k[2] == oid}

    # ---- views ----
    def view_absen(self, u):
        a, oid = u["absen"], u["absen"]["location_id"]
        rows = self.today_sellout(u, oid) if oid else {}
        return {"absen_status": a["status"], "setting_strict_distance": self.settings["strict_distance"],
                "setting_min_distance": self.settings["min_distance"],
                "setting_allow_edit_sellout": self.settings["allow_edit_sellout"],
                "spg_name": u["name"], "spg_last_stock": None, "spg_last_notes": nz(a["last_notes"]),
                "spg_area": u["area"], "spg_region": u["region"],
                "spg_absen_location_object": self.location_object(oid or a["last_location_id"]),
                "spg_absen_location_id": oid, "spg_absen_location": self.outlets[oid]["name"] if oid else None,
                "spg_absen_target": str(self.outlets[oid]["target"]) if oid else None,
                "spg_absen_akumulasi": str(self.akumulasi(oid)) if oid else None,
                "spg_absen_sellout": str(sum(self.sku_units(s, *v) for s, v in rows.items())) if oid else None,
                "spg_absen_penjualan": [{"sku_id": s, "pcs": str(v[0]), "carton": str(v[1])} for s, v in rows.items()],
                "spg_absen_notes": nz(a["notes"]),
                "locations": [self.location(o) for o in u["outlets"]], "brands": self.brands, "skus": list(self.skus.values())}

    def view_posm(self, u):
        return {"periode": self.periode_text(), "posm_types": self.posm_types,
                "locations": [self.location(o) for o in u["outlets"]], "posm": self.posm_list(u),
                "brands_c": self.brands_c, "skus_c": list(self.skus_c.values())}

    def view_pricing(self, u):
        return {"periode": self.periode_text(), "locations": [self.location(o) for o in u["outlets"]],
                "brands": self.brands, "skus": list(self.skus.values()), "brands_c": self.brands_c,
                "skus_c": list(self.skus_c.values()), "pricing_mbi": self.pricing_list(u, "mbi"),
                "pricing_c": self.pricing_list(u, "competitor")}

    def view_ca(self, u):
        return {"periode": self.periode_text(), "ca_merch": self.ca_merch, "ca_promo": self.ca_promo,
                "locations": [self.location(o) for o in u["outlets"]], "brands_c": self.brands_c, "ca_data": self.ca_list(u)}

    def view_profile(self, u):
        tl = self.tl.get(u.get("tl_id"))
        return {"name": u["name"], "agency": nz(u.get("agency")), "hoas": nz(u.get("hoas")), "tl": tl["name"] if tl else None,
                "area": u["area"], "region": u["region"], "meta_profile": self.meta_profile,
                "database_bp": self.database_bp, "spg_db": self.db_list(u)}

    def view_tl_absen(self, t):
        a, oid = t["absen"], t["absen"]["location_id"]
        return {"absen_status": a["status"], "tl_name": t["name"], "tl_area": t["area"], "tl_region": t["region"],
                "tl_absen_location_id": oid, "tl_absen_location": self.outlets[oid]["name"] if oid else None,
                "tl_absen_location_object": self.location_object(oid or a["last_location_id"]),
                "tl_absen_notes": nz(a["notes"]),
                "setting_strict_distance": self.settings["strict_distance"], "setting_min_distance": self.settings["min_distance"],
                "locations": [self.location(o) for o in self.team_outlets(t)]}

    def view_tl_location(self, t):
        return {"locations": [self.location(o) for o in self.team_outlets(t)]}

    def view_tl_profile(self, t):
        return {"name": t["name"], "agency": nz(t.get("agency")), "hoas": nz(t.get("hoas")), "area": t["area"],
                "region": t["region"], "meta_profile": self.meta_profile, "database_tl": self.database_tl,
                "tl_db": self.db_list(t)}

    def login_data(self, user, role):
        data = {"id": user["id"], "phone": user["phone"], "token": user["token"], "role": role, "name": user["name"]}
        if role == "spg":
            views = [("view_absen", self.view_absen), ("view_posm", self.view_posm), ("view_pricing", self.view_pricing),
                     ("view_ca", self.view_ca), ("view_profile", self.view_profile)]
        else:
            views = [("view_absen", self.view_tl_absen), ("view_location", self.view_tl_location),
                     ("view_profile", self.view_tl_profile)]
        data.update({key: {"status": "ok", "data": fn(user)} for key, fn in views})
        return data

    def find_phone(self, phone):
        for role, users in (("spg", self.spg), ("tl", self.tl)):
            for u in users.values():
                if u["phone"] == phone:
                    return role, u
        return None, None


# ---------------------------------------------------------------- request handlers
# Each takes (store, user, form, files) and returns the reply dict; Reply raises give errors.

def h_checkin(st, u, f, files, area="absen"):
    oid = f.get("location_id", "")
    outlets = st.team_outlets(u) if area == "absen_tl" else u["outlets"]
    if oid not in outlets:
        fail("Outlet tidak ditemukan, data dimuat ulang", "error-menu")
    if u["absen"]["status"] == "in":
        fail("Anda sudah check in di " + st.outlets[u["absen"]["location_id"]]["name"])
    lat, lon = to_float(f.get("lat"), "Latitude"), to_float(f.get("lon"), "Longitude")
    photo = st.save_upload(area, files.get("foto"), "in")
    u["absen"].update(status="in", location_id=oid, notes=None, checkin_at=datetime.datetime.now().isoformat(timespec="seconds"))
    u["absen"]["photos"].append({"type": "in", "file": photo, "lat": lat, "lon": lon, "location_id": oid})
    return {"status": "ok", "message": "Check in berhasil di " + st.outlets[oid]["name"]}


def h_checkout(st, u, f, files, area="absen"):
    a = u["absen"]
    if a["status"] != "in":
        fail("Anda belum check in")
    lat = to_float(f["lat"], "Latitude") if f.get("lat") else None
    lon = to_float(f["lon"], "Longitude") if f.get("lon") else None
    photo = st.save_upload(area, files.get("foto"), "out")
    notes = nz(f.get("notes", "").strip())
    a["photos"].append({"type": "out", "file": photo, "lat": lat, "lon": lon, "location_id": a["location_id"]})
    a.update(status="out", last_location_id=a["location_id"], location_id=None, notes=None, last_notes=notes)
    return {"status": "ok", "message": "Check out berhasil"}


def h_sellout(st, u, f, files):
    oid = u["absen"]["location_id"]
    if u["absen"]["status"] != "in" or not oid:
        fail("Anda belum check in")
    try:
        brands = json.loads(f.get("penjualan", ""))
        rows = [(str(s["id"]), str(s.get("pcs") or ""), str(s.get("carton") or "")) for b in brands for s in b["skus"]]
    except (ValueError, TypeError, KeyError):
        fail("Data penjualan tidak valid")
    new = {}
    for sku_id, pcs, carton in rows:
        if sku_id not in st.skus:
            fail("Data produk sudah berubah, data dimuat ulang", "error-menu")
        name = st.skus[sku_id]["name"]
        carton = to_int(carton, "Karton " + name) if int(st.skus[sku_id]["carton"]) > 0 else 0
        new[sku_id] = [to_int(pcs, "Jumlah " + name), carton]
    today = datetime.date.today().isoformat()
    for sku_id, (pcs, carton) in new.items():
        key = (u["id"], today, oid, sku_id)
        if pcs or carton:
            st.sellout[key] = [pcs, carton]
        else:
            st.sellout.pop(key, None)
    return {"status": "ok", "message": "Penjualan tersimpan"}


def h_posm_add(st, u, f, files):
    oid = st.outlet_by_target(u, f.get("target_id", ""))
    kind, posm_type, desc = f.get("type", ""), f.get("posm_type", ""), f.get("description", "").strip()
    if kind not in ("mbi", "competitor"):
        fail("Jenis POSM tidak valid")
    if posm_type not in st.posm_types:
        fail("Tipe POSM tidak valid")
    if not desc:
        fail("Deskripsi harus diisi")
    brand_c = f.get("brand_c_id", "")
    if kind == "competitor" and brand_c not in {b["id"] for b in st.brands_c}:
        fail("Brand kompetitor harus dipilih")
    name = st.save_upload("posm", files.get("foto"), "posm")
    st.posm.append({"id": st.new_id(), "target_id": st.outlets[oid]["target_id"], "type": kind, "posm_type": posm_type,
                    "description": desc, "filename": name, "brand_c_id": brand_c if kind == "competitor" else None,
                    "brand_id": None, "spg_id": u["id"]})
    return {"status": "ok", "message": "POSM tersimpan", "data": {"posm": st.posm_list(u)}}


def h_posm_delete(st, u, f, files):
    st.outlet_by_target(u, f.get("target_id", ""))
    row = next((p for p in st.posm if p["id"] == f.get("posm_id") and p["target_id"] == f.get("target_id")), None)
    if not row:
        fail("POSM tidak ditemukan, data dimuat ulang", "error-menu")
    st.posm.remove(row)
    return {"status": "ok", "message": "POSM dihapus", "data": {"posm": st.posm_list(u)}}


def h_pricing(st, u, f, files):
    oid = st.outlet_by_target(u, f.get("target_id", ""))
    kind, sku_id = f.get("type", ""), f.get("sku_id", "")
    if kind not in ("mbi", "competitor"):
        fail("Jenis harga tidak valid")
    if sku_id not in (st.skus if kind == "mbi" else st.skus_c):
        fail("Data produk sudah berubah, data dimuat ulang", "error-menu")
    if not f.get("price_pcs", "").strip():
        fail("Harga / pcs harus diisi")
    price = str(to_int(f["price_pcs"], "Harga / pcs"))
    promo = str(to_int(f["price_promo"], "Harga promo")) if f.get("price_promo", "").strip() else ""
    row = next((p for p in st.pricing if (p["type"], p["location_id"], p["sku_id"]) == (kind, oid, sku_id)), None)
    if row is None:
        row = {"id": st.new_id(), "type": kind, "location_id": oid, "sku_id": sku_id}
        st.pricing.append(row)
    row.update(price_pcs=price, price_promo=promo, description=f.get("description", "").strip(), spg_id=u["id"])
    return {"status": "ok", "message": "Harga tersimpan",
            "data": {"pricing_mbi": st.pricing_list(u, "mbi"), "pricing_c": st.pricing_list(u, "competitor")}}


def h_ca_add(st, u, f, files):
    oid = st.outlet_by_target(u, f.get("target_id", ""))
    if f.get("brand_id", "") not in {b["id"] for b in st.brands_c}:
        fail("Brand kompetitor harus dipilih")
    group, mech = st.mech(f.get("mech_id", ""))
    if not mech:
        fail("Mekanisme promo harus dipilih")
    p1, p2 = parse_date(f.get("period1", ""), "Periode awal"), parse_date(f.get("period2", ""), "Periode akhir")
    if p2 < p1:
        fail("Periode akhir tidak boleh sebelum periode awal")
    fields = {}
    for i in (1, 2):
        value = f.get(f"field_{i}", "").strip()
        if mech[f"title_{i}"]:
            if not value:
                fail(mech[f"title_{i}"] + " harus diisi")
            if mech[f"field_{i}"] == "number":
                to_float(value, mech[f"title_{i}"])
        fields[i] = value if mech[f"title_{i}"] else ""
    try:
        merch = [str(m) for m in json.loads(f.get("merch") or "[]")]
    except (ValueError, TypeError):
        fail("Data merchandise tidak valid")
    if any(m not in {x["id"] for x in st.ca_merch} for m in merch):
        fail("Merchandise tidak ditemukan, data dimuat ulang", "error-menu")
    if group["type"] == "merch" and not merch:
        fail("Merchandise harus dipilih")
    if not (files.get("img_posm") or [0, 0])[1] or not (files.get("img_activity") or [0, 0])[1]:
        fail("Foto POSM dan foto aktivitas harus diisi")
    st.ca.append({"id": st.new_id(), "location_id": oid, "brand_c_id": f["brand_id"], "mech_id": mech["id"],
                  "field_1": fields[1], "field_2": fields[2], "merch": merch if group["type"] == "merch" else [],
                  "description": f.get("desc", "").strip(), "periode_1": p1.isoformat(), "periode_2": p2.isoformat(),
                  "img_posm": st.save_upload("ca", files["img_posm"], "capos"),
                  "img_act": st.save_upload("ca", files["img_activity"], "caact"), "spg_id": u["id"]})
    return {"status": "ok", "message": "Aktivitas kompetitor tersimpan", "data": {"ca_data": st.ca_list(u)}}


def h_ca_delete(st, u, f, files):
    oid = st.outlet_by_target(u, f.get("target_id", ""))
    row = next((c for c in st.ca if c["id"] == f.get("ca_id") and c["location_id"] == oid), None)
    if not row:
        fail("Data tidak ditemukan, data dimuat ulang", "error-menu")
    st.ca.remove(row)
    return {"status": "ok", "message": "Aktivitas kompetitor dihapus", "data": {"ca_data": st.ca_list(u)}}


def db_fields(st, role):
    return {d["key"]: d["type"] for d in (st.database_bp if role == "spg" else st.database_tl)}


def h_db_text(st, u, f, files, role="spg"):
    fields = db_fields(st, role)
    try:
        pairs = [(str(p["m_key"]), "" if p.get("m_value") is None else str(p["m_value"])) for p in json.loads(f.get("j_form", ""))]
    except (ValueError, TypeError, KeyError):
        fail("Data profil tidak valid")
    for key, _ in pairs:
        if key not in fields:
            fail("Form profil sudah berubah, data dimuat ulang", "error-menu")
    for key, value in pairs:
        if fields[key] == "date" and value.strip() and not re.fullmatch(r"\d{2}-\d{2}-\d{4}", value.strip()):
            fail("Format tanggal harus dd-mm-yyyy")
    for key, value in pairs:
        if fields[key] in ("text", "date"):  # image/file values change only through uploads
            u["db"][key] = value.strip()
    return {"status": "ok", "message": "Data profil tersimpan", "data": {role + "_db": st.db_list(u)}}


def h_db_upload(kind):
    def handler(st, u, f, files, role="spg"):
        key, fields = f.get("m_key", ""), db_fields(st, role)
        if key not in fields:
            fail("Form profil sudah berubah, data dimuat ulang", "error-menu")
        if fields[key] != kind:
            fail("Isian ini bukan isian " + ("foto" if kind == "image" else "file"))
        u["db"][key] = st.save_upload("db" if role == "spg" else "db_tl", files.get("m_value"), key)
        return {"status": "ok", "message": ("Foto" if kind == "image" else "File") + " tersimpan",
                "data": {role + "_db": st.db_list(u)}}
    return handler


def tl_outlet(st, t, f):
    oid = f.get("location_id", "")
    if oid not in st.team_outlets(t):
        fail("Outlet tidak ditemukan, data dimuat ulang", "error-menu")
    return st.outlets[oid]


def h_tl_verify(st, t, f, files):
    o = tl_outlet(st, t, f)
    if o["lat"] is None or o["lon"] is None:
        fail("Outlet belum memiliki koordinat")
    o["verified"] = "1"
    return {"status": "ok", "message": o["name"] + " terverifikasi"}


def h_tl_edit(st, t, f, files):
    o = tl_outlet(st, t, f)
    lat, lon = to_float(f.get("lat"), "Latitude"), to_float(f.get("lon"), "Longitude")
    if not (-90 <= lat <= 90 and -180 <= lon <= 180):
        fail("Koordinat tidak valid")
    o["lat"], o["lon"] = round(lat, 7), round(lon, 7)
    return {"status": "ok", "message": "Lokasi " + o["name"] + " diperbarui"}


def view(fn_name):
    return lambda st, u, f, files: {"status": "ok", "data": getattr(st, fn_name)(u)}


SPG_ROUTES = {
    "/view/absen": view("view_absen"), "/view/posm": view("view_posm"), "/view/pricing": view("view_pricing"),
    "/view/ca": view("view_ca"), "/view/profile": view("view_profile"),
    "/action/checkin": h_checkin, "/action/checkout": h_checkout, "/action/sellout": h_sellout,
    "/action/posm": h_posm_add, "/action/posm/delete": h_posm_delete, "/action/pricing": h_pricing,
    "/action/ca": h_ca_add, "/action/ca/delete": h_ca_delete, "/action/dbbp/text": h_db_text,
    "/action/dbbp/image": h_db_upload("image"), "/action/dbbp/file": h_db_upload("file"),
}
TL_ROUTES = {
    "/tl/view/absen": view("view_tl_absen"), "/tl/view/location": view("view_tl_location"),
    "/tl/view/profile": view("view_tl_profile"),
    "/tl/action/checkin": lambda st, t, f, files: h_checkin(st, t, f, files, "absen_tl"),
    "/tl/action/checkout": lambda st, t, f, files: h_checkout(st, t, f, files, "absen_tl"),
    "/tl/action/location/verify": h_tl_verify, "/tl/action/location/edit": h_tl_edit,
    "/tl/action/dbbp/text": lambda st, t, f, files: h_db_text(st, t, f, files, "tl"),
    "/tl/action/dbbp/image": lambda st, t, f, files: h_db_upload("image")(st, t, f, files, "tl"),
    "/tl/action/dbbp/file": lambda st, t, f, files: h_db_upload("file")(st, t, f, files, "tl"),
}


def login(st, form, headers, auto):
    if form.get("version") != APP_VERSION:
        fail(MSG_VERSION, "version")
    role, user = st.find_phone(form.get("username", "").strip())
    if auto:
        if not user or not user["token"] or form.get("token") != user["token"]:
            fail(MSG_SESSION, "login")
    else:
        if not form.get("username", "").strip() or not form.get("password"):
            fail("Nomor HP dan password harus diisi")
        if not user or form.get("password") != user["password"]:
            fail("Nomor HP atau password salah")
        user["token"] = secrets.token_hex(16)
    return {"status": "ok", "message": "Login berhasil", "data": st.login_data(user, role)}


def authorised(st, path, form, headers):
    """The user a /view, /action or /tl request is signed in as, checked against the body id."""
    role = "tl" if path.startswith("/tl/") else "spg"
    if headers.get("version") not in (None, APP_VERSION):
        fail(MSG_VERSION, "version")
    uid, token = headers.get(role + "-id", ""), headers.get(role + "-token", "")
    user = (st.tl if role == "tl" else st.spg).get(uid)
    if not user or not token or token != user["token"] or form.get(role + "_id") != uid:
        fail(MSG_SESSION, "login")
    return user


# ---------------------------------------------------------------- HTML pages

def page(title, body):
    return (f"<!doctype html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
            f"<title>{html.escape(title)}</title><style>body{{font-family:sans-serif;margin:12px}}"
            f"td,th{{padding:4px;border-bottom:1px solid #ddd}}input{{width:5em}}</style></head>"
            f"<body><h3>{html.escape(title)}</h3>{body}</body></html>")


def manual_page():
    steps = ["Login dengan nomor HP dan password.", "Absen: pilih outlet di peta, ambil foto, lalu check in.",
             "Isi penjualan per SKU selama check in.", "Isi POSM, harga dan aktivitas kompetitor per outlet.",
             "Lengkapi data profil.", "Check out dengan foto dan catatan."]
    return page("Buku Manual", "<ol>" + "".join(f"<li>{html.escape(s)}</li>" for s in steps) + "</ol>")


def sellout_page(st, user, saved=False, error=None):
    if st.settings["allow_edit_sellout"] != "1":
        return page("Edit Sell Out", "<p>Edit sell out tidak diizinkan.</p>")
    rows = sorted(((k, v) for k, v in st.sellout.items() if k[0] == user["id"]), key=lambda kv: (kv[0][1], kv[0][2], kv[0][3]), reverse=True)
    body = "<p style='color:green'>Tersimpan.</p>" if saved else ""
    body += f"<p style='color:red'>{html.escape(error)}</p>" if error else ""
    if not rows:
        return page("Edit Sell Out", body + "<p>Belum ada penjualan.</p>")
    body += "<form method='post'><table><tr><th>Tanggal</th><th>Outlet</th><th>SKU</th><th>Pcs</th><th>Karton</th></tr>"
    for (spg, day, oid, sku), (pcs, carton) in rows:
        key = f"{day}|{oid}|{sku}"
        sku_row = st.skus.get(sku, {"name": sku, "carton": 0})
        carton_input = (f"<input name='carton:{key}' value='{carton}' inputmode='numeric'>" if int(sku_row["carton"]) > 0 else "-")
        body += (f"<tr><td>{day}</td><td>{html.escape(st.outlets[oid]['name'])}</td><td>{html.escape(sku_row['name'])}</td>"
                 f"<td><input name='pcs:{key}' value='{pcs}' inputmode='numeric'></td><td>{carton_input}</td></tr>")
    return page("Edit Sell Out", body + "</table><p><button type='submit'>Simpan</button></p></form>")


def sellout_save(st, user, form):
    changes = {}
    for name, value in form.items():
        field, _, key = name.partition(":")
        parts = key.split("|")
        full = (user["id"], *parts) if len(parts) == 3 else None
        if field in ("pcs", "carton") and full in st.sellout:
            changes.setdefault(full, list(st.sellout[full]))[0 if field == "pcs" else 1] = to_int(value, "Jumlah")
    for key, (pcs, carton) in changes.items():
        if pcs or carton:
            st.sellout[key] = [pcs, carton]
        else:
            del st.sellout[key]


# ---------------------------------------------------------------- HTTP

def parse_multipart(body, content_type):
    boundary = re.search(r'boundary="?([^";]+)"?', content_type)
    form, files = {}, {}
    if not boundary:
        return form, files
    for part in body.split(b"--" + boundary.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        msg = email.parser.BytesHeaderParser().parsebytes(head.strip(b"\r\n") + b"\r\n\r\n")
        name = msg.get_param("name", header="content-disposition")
        data = data[:-2] if data.endswith(b"\r\n") else data
        if name is None:
            continue
        if msg.get_param("filename", header="content-disposition") is not None:
            files[name] = (msg.get_filename() or "", data)
        else:
            form[name] = data.decode("utf-8", "replace")
    return form, files


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store: Store = None
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def send(self, code, body, content_type, extra=()):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def send_html(self, text):
        self.send(200, text.encode(), "text/html; charset=utf-8")

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        st = self.store
        if url.path in FILE_ROUTES:
            name = query.get("filename", "")
            with st.lock:
                data = st.read_file(FILE_ROUTES[url.path], name)
            if data is None:
                return self.send_json({"status": "error", "message": "File tidak ditemukan"}, 404)
            return self.send(200, data, mimetypes.guess_type(name)[0] or "application/octet-stream")
        if url.path == "/manual-book":
            return self.send_html(manual_page())
        if url.path == "/":
            return self.send_json({"status": "ok", "message": "stand-in server of the Bintang app"})
        match = re.fullmatch(r"/edit-sellout/([^/]+)/index", url.path)
        if match:
            with st.lock:
                user = next((u for u in st.spg.values() if u["token"] and u["token"] == match.group(1)), None)
                return self.send_html(sellout_page(st, user, saved="saved" in query) if user else page("Edit Sell Out", f"<p>{MSG_SESSION}.</p>"))
        self.send_json({"status": "error", "message": "Not found"}, 404)

    do_HEAD = do_GET

    def do_POST(self):
        body = self.read_body()
        path = urllib.parse.urlsplit(self.path).path
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/form-data"):
            form, files = parse_multipart(body, ctype)
        else:
            form, files = dict(urllib.parse.parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True)), {}
        st = self.store
        match = re.fullmatch(r"/edit-sellout/([^/]+)/index", path)
        if match:
            with st.lock:
                user = next((u for u in st.spg.values() if u["token"] and u["token"] == match.group(1)), None)
                if not user:
                    return self.send_html(page("Edit Sell Out", f"<p>{MSG_SESSION}.</p>"))
                try:
                    if st.settings["allow_edit_sellout"] == "1":
                        sellout_save(st, user, form)
                except Reply as e:
                    return self.send_html(sellout_page(st, user, error=e.message))
            return self.send(303, b"", "text/plain", [("Location", path + "?saved=1")])
        handler = SPG_ROUTES.get(path) or TL_ROUTES.get(path)
        if handler is None and path not in ("/login", "/auto-login"):
            return self.send_json({"status": "error", "message": "Not found"}, 404)
        with st.lock:
            try:
                if path in ("/login", "/auto-login"):
                    reply = login(st, form, self.headers, path == "/auto-login")
                else:
                    reply = handler(st, authorised(st, path, form, self.headers), form, files)
            except Reply as e:
                reply = {"status": e.status, "message": e.message}
            except Exception as e:  # a bug here: answer 500 so the app shows an error code
                traceback.print_exc()
                return self.send_json({"status": "error", "message": f"Server error: {e!r}"}, 500)
        self.send_json(reply)


def main():
    parser = argparse.ArgumentParser(description="Stand-in backend of the Bintang app, for local runs and tests.")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--data", help="directory for uploaded files (default: a fresh temp dir)")
    parser.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    parser.add_argument("--verbose", action="store_true", help="log each request to stderr")
    args = parser.parse_args()
    Handler.verbose = args.verbose
    data_dir = args.data or tempfile.mkdtemp(prefix="bintang-server-")
    os.makedirs(data_dir, exist_ok=True)
    with open(args.seed, encoding="utf-8") as f:
        Handler.store = Store(json.load(f), data_dir)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print(f"listening on http://{args.host}:{server.server_port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
