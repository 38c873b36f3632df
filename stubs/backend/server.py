#!/usr/bin/env python3
"""Stand-in for the app's backend (backend.example, rewards.example, images.example), Python 3
standard library only. The app reaches it through the JVM's http and https proxy settings: plain
requests name the full URL, and https ones open a CONNECT tunnel in which this server speaks TLS
with the certificate and key that --cert and --key name. Each request is routed by its path, and
the API answers only inside a tunnel.

  POST /api/pk.php                 settings and the reward list for a device
  POST /api/pk_view.php            records that user_id viewed pk_id
  GET  /upload/type_image/<name>   an image from images/ beside this file

Rewards and settings come from a JSON data file (data.json beside this file unless --data names
another); users and views are kept in memory for the run. Prints "listening on PORT" once ready.
"""
import argparse
import json
import os
import ssl
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


class Backend:
    def __init__(self, data):
        self.data = data
        self.lock = threading.Lock()
        self.users = {}  # device_id -> user_id
        self.views = set()  # (user_id, pk_id)
        self.view_counts = {r['pk_id']: int(r.get('view_count', 0)) for r in data['rewards']}

    def rewards(self, form):
        device_id = form.get('device_id', '')
        if not device_id:
            return {'result': False, 'code': 500, 'message': 'device_id is required'}
        package = self.data['package_name']
        if form.get('app_package') != package:
            return {'result': False, 'code': 404, 'download_url': self.data['download_url'],
                    'data': dict(self.data['not_found'], package_name=package)}
        try:
            version = int(form.get('app_version', '0'))
        except ValueError:
            version = 0
        if version < self.data['min_app_version']:
            return {'result': False, 'code': 204, 'message': self.data['update_message'],
                    'package_name': package, 'download_url': self.data['download_url']}
        with self.lock:
            user_id = self.users.setdefault(device_id, str(len(self.users) + 1))
            items = [{'pk_id': r['pk_id'], 'title': r['title'], 'image': r['image'], 'link': r['link'],
                      'created_at': r['created_at'],
                      'is_view': '1' if (user_id, r['pk_id']) in self.views else '0',
                      'view_count': str(self.view_counts[r['pk_id']])} for r in self.data['rewards']]
        return {'result': True, 'user_id': user_id, 'package_name': package,
                'download_url': self.data['download_url'], 'others_settings': self.data['others_settings'],
                'fb_ads': self.data['fb_ads'], 'data': items}

    def view(self, form):
        user_id, pk_id = form.get('user_id', ''), form.get('pk_id', '')
        with self.lock:
            if pk_id not in self.view_counts or user_id not in self.users.values():
                return {'result': False, 'code': 404, 'message': 'unknown user or reward'}
            if (user_id, pk_id) not in self.views:
                self.views.add((user_id, pk_id))
                self.view_counts[pk_id] += 1
            return {'result': True, 'view_count': str(self.view_counts[pk_id])}


def handler(backend, tls):
    class Handler(BaseHTTPRequestHandler):
        def do_CONNECT(self):
            self.send_response(200, 'Connection established')
            self.end_headers()
            self.wfile.flush()
            self.request = self.connection = tls.wrap_socket(self.connection, server_side=True)
            self.rfile = self.connection.makefile('rb')
            self.wfile = self.connection.makefile('wb')
            self.close_connection = False

        def send(self, status, body, content_type):
            self.send_response(status)
            self.send_header('Content-Type', content_type)
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_POST(self):
            path = urlsplit(self.path).path
            length = int(self.headers.get('Content-Length', 0))
            pairs = parse_qs(self.rfile.read(length).decode('utf-8'), keep_blank_values=True)
            form = {k: v[0] for k, v in pairs.items()}
            routes = {'/api/pk.php': backend.rewards, '/api/pk_view.php': backend.view}
            if path not in routes:
                return self.send(404, b'not found', 'text/plain')
            if not isinstance(self.connection, ssl.SSLSocket):
                return self.send(403, b'https only', 'text/plain')
            answer = json.dumps(routes[path](form)).encode('utf-8')
            self.send(200, answer, 'application/json')

        def do_GET(self):
            path = urlsplit(self.path).path
            prefix = '/upload/type_image/'
            name = os.path.basename(path[len(prefix):]) if path.startswith(prefix) else ''
            file = os.path.join(HERE, 'images', name)
            if not name or not os.path.isfile(file):
                return self.send(404, b'not found', 'text/plain')
            with open(file, 'rb') as f:
                self.send(200, f.read(), 'image/png')

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=0, help='0 picks a free port')
    parser.add_argument('--data', default=os.path.join(HERE, 'data.json'))
    parser.add_argument('--cert', required=True, help='PEM certificate for the tunnelled hosts')
    parser.add_argument('--key', required=True, help='PEM private key of that certificate')
    args = parser.parse_args()
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(args.cert, args.key)
    with open(args.data, encoding='utf-8') as f:
        backend = Backend(json.load(f))
    server = ThreadingHTTPServer(('127.0.0.1', args.port), handler(backend, tls))
    print('listening on %d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
