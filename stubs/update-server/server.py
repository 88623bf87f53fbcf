#!/usr/bin/env python3
"""Stand-in for the vendor's update server (vendor.example), not part of the product.

A small HTTPS file server (standard library only) that serves the folder www/ beside it, which holds
tools/version, on port 443 with the certificate that make-cert.sh makes. Run it as root.
"""
import functools
import http.server
import os
import ssl

here = os.path.dirname(os.path.abspath(__file__))
certs = os.path.join(here, 'certs')
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=os.path.join(here, 'www'))
server = http.server.ThreadingHTTPServer(('127.0.0.1', 443), handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(certs, 'vendor.example.crt'), os.path.join(certs, 'vendor.example.key'))
server.socket = context.wrap_socket(server.socket, server_side=True)
print('serving', os.path.join(here, 'www'), 'at https://vendor.example/')
server.serve_forever()
