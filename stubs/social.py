#!/usr/bin/env python3
"""Stand-in for the Facebook Graph API and the Vkontakte API, as the back end's providers call them.

Both answer from one social graph, read from the JSON file given on the command line: users with
their friends, subscribers, liked object ids and wall posts (likes, comments), and access tokens
with their user and granted permissions. Facebook lives under /facebook, Vkontakte under
/vkontakte/method/{name}. A share adds a post to the graph, a token extension issues a new token;
an unknown access token gets an error answer.
Usage: python3 stubs/social.py graph.json [port]   (default 8099)
"""
import json
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

lock = threading.Lock()
graph = {}


class Refused(Exception):
    pass


def user(user_id):
    if user_id not in graph["users"]:
        raise Refused("Unknown user " + user_id)
    return graph["users"][user_id]


def name(user_id):
    return "%s %s" % (user(user_id)["first_name"], user(user_id)["last_name"])


def new_token(old):
    token = secrets.token_hex(8)
    graph["tokens"][token] = dict(graph["tokens"][old])
    return token


def share(owner, message, locale):
    posts = user(owner).setdefault("posts", [])
    post = {"id": max([p["id"] for p in posts], default=0) + 1, "message": message, "locale": locale,
            "likes": 0, "comments": []}
    posts.append(post)
    return post["id"]


# Facebook: GET /facebook/{id}[/friends|/subscribers|/posts|/likes|/permissions], POST /{id}/feed,
# GET /facebook/oauth/access_token; "me" is the token's user.

def fb_profile(u):
    data = user(u)
    return {"uid": u, "name": name(u), "sex": data.get("sex"), "locale": data.get("locale"),
            "email": data.get("email"), "pic": data.get("photo"), "friend_count": len(data.get("friends", []))}


def fb_subscriber(u):
    data = user(u)
    return {"id": u, "name": name(u), "gender": data.get("sex"), "locale": data.get("locale"),
            "picture": {"data": {"url": data.get("photo")}}}


def fb_post(owner, post):
    comments = [{"id": "%s_%s_%s" % (owner, post["id"], c["id"]), "fromid": c["from"], "time": c["time"],
                 "likes": c["likes"], "text": c["text"]} for c in post["comments"]]
    return {"post_id": "%s_%s" % (owner, post["id"]), "message": post["message"], "likes": {"count": post["likes"]},
            "comments": {"count": len(comments), "comment_list": comments}}


def facebook(method, parts, params, me):
    if parts == ["oauth", "access_token"]:
        return {"access_token": new_token(params["fb_exchange_token"]), "token_type": "bearer"}
    u = me if parts[0] == "me" else parts[0]
    data = user(u)
    edge = parts[1] if len(parts) > 1 else None
    if method == "POST" and edge == "feed":
        return {"id": "%s_%s" % (u, share(u, params["message"], params.get("locale")))}
    if edge is None:
        return fb_profile(u)
    if edge == "friends":
        return {"data": [fb_profile(f) for f in data.get("friends", [])]}
    if edge == "subscribers":
        return {"data": [fb_subscriber(s) for s in data.get("subscribers", [])]}
    if edge == "posts":
        return {"data": [fb_post(u, p) for p in data.get("posts", [])]}
    if edge == "likes":
        return {"data": [{"id": i} for i in data.get("likes", [])]}
    if edge == "permissions" and u == me:
        return {"data": [{"permission": p, "status": "granted"} for p in params["permissions"]]}
    raise Refused("Unsupported request")


# Vkontakte: GET /vkontakte/method/{name}; a missing user_id or owner_id is the token's user.

def vk_user(u):
    data = user(u)
    return {"uid": u, "first_name": data["first_name"], "last_name": data["last_name"],
            "sex": {"female": 1, "male": 2}.get(data.get("sex"), 0), "photo": data.get("photo"),
            "counters": {"friends": len(data.get("friends", []))}}


def vk_post(post):
    return {"id": post["id"], "text": post["message"], "likes": {"count": post["likes"]},
            "comments": {"count": len(post["comments"])}}


def vk_comment(comment):
    return {"cid": comment["id"], "uid": comment["from"], "date": comment["time"], "text": comment["text"],
            "likes": {"count": comment["likes"]}}


def vkontakte(method, params, me):
    u = params.get("user_ids") or params.get("user_id") or params.get("owner_id") or me
    data = user(u)
    answers = {
        "users.get": lambda: [vk_user(u)],
        "friends.get": lambda: [vk_user(f) for f in data.get("friends", [])],
        "users.getFollowers": lambda: [vk_user(s) for s in data.get("subscribers", [])],
        "wall.get": lambda: [vk_post(p) for p in data.get("posts", [])],
        "wall.getComments": lambda: [vk_comment(c) for p in data.get("posts", [])
                                     if str(p["id"]) == params.get("post_id") for c in p["comments"]],
        "wall.post": lambda: {"post_id": share(u, params["message"], params.get("lang"))},
        "fave.getPosts": lambda: [{"id": i} for i in data.get("likes", [])],
        "account.getAppPermissions": lambda: params["permissions"],
        "auth.refreshToken": lambda: {"token": new_token(params["access_token"])},
        "execute.userState": lambda: {"me": vk_user(u), "friends": [vk_user(f) for f in data.get("friends", [])],
                                      "subscribers": [vk_user(s) for s in data.get("subscribers", [])],
                                      "posts": [vk_post(p) for p in data.get("posts", [])]},
    }
    if method not in answers:
        raise Refused("Unknown method " + method)
    return {"response": answers[method]()}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_request(self, method):
        url = urlsplit(self.path)
        params = dict(parse_qsl(url.query))
        if method == "POST":
            params.update(parse_qsl(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()))
        parts = [p for p in url.path.split("/") if p]
        status = 200
        with lock:
            token = graph["tokens"].get(params.get("access_token") or params.get("fb_exchange_token"))
            try:
                if token is None:
                    raise Refused("Invalid access token")
                params["permissions"] = token.get("permissions", [])
                if parts[:2] == ["vkontakte", "method"] and len(parts) == 3:
                    answer = vkontakte(parts[2], params, token["user"])
                elif parts[:1] == ["facebook"] and len(parts) in (2, 3):
                    answer = facebook(method, parts[1:], params, token["user"])
                else:
                    raise Refused("Unknown path " + url.path)
            except Refused as e:
                if parts[:1] == ["vkontakte"]:
                    answer = {"error": {"error_code": 5, "error_msg": str(e)}}
                else:
                    status, answer = 400, {"error": {"message": str(e), "type": "OAuthException", "code": 190}}
        body = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def log_message(self, format, *args):
        if "-v" in sys.argv:
            sys.stderr.write("social: %s\n" % (format % args))


if __name__ == "__main__":
    with open(sys.argv[1]) as f:
        graph.update(json.load(f))
    port = int(next((a for a in sys.argv[2:] if a.isdigit()), 8099))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
