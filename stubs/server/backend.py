#!/usr/bin/env python3
# Stand-in for the app's backend server (the HttpService API, POST /index.php/api/<name>) and for the
# offerwall SDK's ad server (/adsync/<name>) and for the video calls' room server (/rtc/...), on loopback. State is
# kept in memory.
# Usage: backend.py [port (0 = free)] [port file]. Env: BACKEND_UPLOADS (upload dir, default a temp dir),
# XMPP_CONFIG + XMPP_HOST (prosody config and host: accounts are registered with prosodyctl),
# BACKEND_IAB_KEY (base64 RSA public key that purchase signatures are checked against), or else BACKEND_IAB_KEY_FILE
# (a file holding that key, read at each purchase); neither set = no purchase verifies.
# Operator routes for tests (not app endpoints): POST /admin/announce, /admin/release, /admin/refuse, /admin/tickets.
import base64, hashlib, json, math, mimetypes, os, random, re, secrets, subprocess, sys, tempfile, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

MALE = 1
DIRECT_ROOM, RANDOM_ROOM = 2, 1
SHORT = -4  # the code the app handles as "not enough points"
PRICES = dict(point_chat=100, point_sex=500, point_location=500, point_note=50, point_referrer=500,
              point_share=100, ai_time=0, free_time=0, reject_time=20)
SIGNUP_POINT = 1000
PRODUCTS = {'item_01': 1100, 'item_02': 3300, 'item_03': 5500, 'item_04': 11000, 'item_05': 33000}
NATIONS = {'kr': 'Korea', 'us': 'USA', 'uk': 'UK', 'jp': 'Japan', 'cn': 'China', 'th': 'Thailand'}
LOG_STATES = ['signup', 'purchase', 'call', 'note', 'gift', 'exchange', 'withdraw', 'share', 'referrer']
POINT_LOG, CASH_LOG = 3, 1  # getUserHistory type

UPLOADS = os.environ.get('BACKEND_UPLOADS') or tempfile.mkdtemp(prefix='backend-uploads-')
LOCK = threading.Lock()
users, by_device, rooms, posts, announces, tickets, reports, ad_users = {}, {}, {}, {}, [], [], [], {}
release = dict(version_code=0, force_update=0, update_msg='')  # the newest release, as the operator published it
seq = {'user': 99, 'room': 0, 'post': 0, 'comment': 0, 'file': 0}


def next_id(kind):
    seq[kind] += 1
    return seq[kind]


def now():
    return time.strftime('%Y-%m-%d %H:%M:%S')


def reply(code=0, msg='ok', data=None):
    return {'result_code': code, 'result_msg': msg, 'result_data': data}


def num(q, k, default=0):
    try:
        return int(float(q.get(k, default)))
    except ValueError:
        return default


def save_file(q):
    name, data = q['_files']['file']
    ext = re.sub(r'[^.\w]', '', os.path.splitext(name)[1])[:8]
    fname = '%d_%s%s' % (next_id('file'), secrets.token_hex(4), ext)
    with open(os.path.join(UPLOADS, fname), 'wb') as out:
        out.write(data)
    return 'http://%s/files/%s' % (q['_host'], fname)


def user_info(u):
    keys = ('id', 'img_small', 'nickname', 'sex', 'birth', 'point', 'screenshot', 'online', 'busy', 'mask',
            'latitude', 'longitude', 'nation', 'nation_name')
    return {k: u[k] for k in keys}


def my_info(u):
    keys = ('id', 'img_small', 'nickname', 'sex', 'birth', 'motto', 'point', 'screenshot', 'online', 'busy',
            'latitude', 'longitude', 'cash', 'fav_location', 'fav_sex', 'alarm', 'account_id', 'nation',
            'signup_date', 'mail')
    return dict({k: u[k] for k in keys}, **PRICES)


def points(u, **extra):
    return dict({'point': u['point'], 'cash': u['cash'], 'bonus': None, 'gift_cash': None, 'gift_point': None}, **extra)


def move(u, kind, delta, state):
    u[kind] += delta
    u['log'].insert(0, {'type': CASH_LOG if kind == 'cash' else POINT_LOG, 'state': LOG_STATES.index(state),
                        'date': now(), 'value': delta, 'value_total': u[kind]})


def transfer(payer, payee, amount, state, payee_kind='cash'):
    move(payer, 'point', -amount, state)
    if payee:
        move(payee, payee_kind, amount, state)


def register_xmpp(u):
    if os.environ.get('XMPP_CONFIG'):
        done = subprocess.run(['prosodyctl', '--config', os.environ['XMPP_CONFIG'], 'register', str(u['id']),
                               os.environ.get('XMPP_HOST', 'localhost'), u['device_id']], capture_output=True, text=True)
        if done.returncode:
            print('prosodyctl register %d failed: %s' % (u['id'], done.stdout + done.stderr), flush=True)


def log_in(u):
    u['online'], u['login'] = 1, time.time()
    register_xmpp(u)
    return reply(0, 'ok', my_info(u))


def nickname_free(nick, uid=None):
    return nick.strip() != '' and all(u['nickname'] != nick or u['id'] == uid for u in users.values())


def blocked(a, b):
    return a['id'] in b['blocks'] or b['id'] in a['blocks']


# ---- users and profiles

def signup(q):
    if not q.get('device_id'):
        return reply(-1, 'device id required')
    u = users.get(by_device.get(q['device_id']))
    if not nickname_free(q.get('nickname', ''), u and u['id']):
        return reply(-1, 'nickname is taken')
    if u is None:
        uid = next_id('user')
        nation = 'kr' if q.get('_lang') == 'ko' else 'us'
        u = users[uid] = dict(id=uid, account_id=uid, device_id=q['device_id'], img_small='', motto=0, point=0, cash=0,
                              screenshot=0, alarm=0, online=0, busy=0, mask=0, latitude=0.0, longitude=0.0,
                              fav_location=0, fav_sex=-1, nation=nation, nation_name=NATIONS[nation],
                              signup_date=now(), login=0, blocks=set(), log=[], noted=set(),
                              gcm_token='', email_code=None, verified_email='', shared='', orders=set())
        by_device[q['device_id']] = uid
        move(u, 'point', SIGNUP_POINT, 'signup')
        referrer = users.get(num(q, 'partner'))
        if referrer:
            move(referrer, 'point', PRICES['point_referrer'], 'referrer')
    u.update(nickname=q['nickname'], mail=q.get('mail', ''), phone=q.get('phone_number', ''),
             sex=num(q, 'sex'), birth=num(q, 'birth'))
    if 'file' in q['_files']:
        u['img_small'] = save_file(q)
    return log_in(u)


def signin(q):
    u = users.get(by_device.get(q.get('device_id')))
    if u and u.get('refusal'):  # set by the operator (POST /admin/refuse)
        return reply(*u['refusal'])
    return log_in(u) if u else reply(-1, 'not signed up')


def load_user_info(q):
    u = users.get(by_device.get(q.get('device_id')))
    return reply(0, 'ok', my_info(u)) if u else reply(-1, 'not signed up')


def signout(q, u):
    u['online'] = 0
    return reply()


def update_profile(q, u):
    if not nickname_free(q.get('nickname', ''), u['id']):
        return reply(-1, 'nickname is taken', my_info(u))
    if u.get('refusal', (0,))[0] == -3 and q['nickname'] != u['nickname']:
        u['refusal'] = None  # a refused nickname (sign-in -3) is lifted by choosing another
    nation = q.get('nation') or u['nation']
    u.update(nickname=q['nickname'], nation=nation, nation_name=NATIONS.get(nation, nation.upper()),
             mail=q.get('mail', u['mail']), sex=num(q, 'sex', u['sex']), birth=num(q, 'birth', u['birth']))
    if 'file' in q['_files']:
        u['img_small'] = save_file(q)
    return reply(0, 'ok', my_info(u))


def update_photo(q, u):
    u['img_small'] = save_file(q)
    return reply(0, 'ok', my_info(u))


def check_nickname(q):
    return reply() if nickname_free(q.get('nickname', '')) else reply(-1, 'nickname is taken')


def update_setting(q, u):
    u.update(screenshot=num(q, 'screenshot'), alarm=num(q, 'alarm'))
    return reply()


def register_token(q, u):
    u['gcm_token'] = q.get('gcm_token', '')
    return reply()


def set_line_busy(q, u):
    u['busy'] = num(q, 'busy')
    return reply()


def check_online(q):
    ids = [i for i in q.get('ids', '').split('#') if i]
    return reply(data=''.join('%d#' % users.get(int(i) if i.isdigit() else 0, {}).get('online', 0) for i in ids))


def set_black_user(q, u):
    (u['blocks'].add if num(q, 'flag') == 1 else u['blocks'].discard)(num(q, 'fid'))
    return reply()


def add_report(q, u):
    reports.append(dict(uid=u['id'], fid=num(q, 'fid'), type=q.get('type', ''), date=now()))
    return reply()


def add_support(q):
    tickets.append(dict(uid=num(q, 'uid'), msg=q.get('msg', ''), type=q.get('type', ''), date=now(),
                        file=save_file(q) if 'file' in q['_files'] else ''))
    return reply()


def upload_file(q, u):
    if 'file' not in q['_files']:
        return reply(-1, 'no file', '')
    return reply(0, 'ok', save_file(q))


def verify_email(q, u):
    if u['verified_email'] and u['verified_email'] == q.get('email'):
        return reply(100, 'already verified')
    u['email_code'] = (q.get('email'), '%06d' % random.randrange(10 ** 6))
    print('mail to %s: verification code %s' % u['email_code'], flush=True)
    return reply(0, 'code sent')


def verify_email_code(q, u):
    if u['email_code'] != (q.get('email'), q.get('code')):
        return reply(-1, 'wrong code')
    u['verified_email'], u['email_code'] = q['email'], None
    return reply(0, 'verified')


def get_user_history(q, u):
    log = [e for e in u['log'] if e['type'] == num(q, 'type')]
    return reply(data=log[num(q, 'offset'):num(q, 'offset') + num(q, 'limit', 20)])


def get_live_list(q, u):
    order = (lambda v: (-v['online'], -v['login'])) if num(q, 'type') == 1 else (lambda v: (-v['cash'], -v['point']))
    live = sorted((v for v in users.values() if v is not u and not blocked(u, v)), key=order)
    return reply(data=[user_info(v) for v in live[num(q, 'offset'):num(q, 'offset') + num(q, 'limit', 20)]])


def get_announce_list(q):
    return reply(data=announces[::-1])


def get_update_info(q):
    if num(q, '_version') >= release['version_code']:
        return reply(data=None)  # the running app is the newest version
    return reply(data=dict(force_update=release['force_update'], package=q['_package'], update_msg=release['update_msg']))


# ---- points and cash

def send_note_one(q, u):
    f = users.get(num(q, 'fid'))
    if not f or blocked(u, f):
        return reply(-1, 'cannot send a note to this user', points(u))
    if f['id'] not in u['noted'] and u['sex'] == MALE:
        if u['point'] < PRICES['point_note']:
            return reply(SHORT, 'not enough points', points(u))
        transfer(u, f, PRICES['point_note'], 'note')
    u['noted'].add(f['id'])
    return reply(0, 'ok', points(u))


def gift_points(q, u, target, state):
    amount = num(q, 'point')
    if not target or amount <= 0:
        return reply(-1, 'bad gift', points(u))
    if u['point'] < amount:
        return reply(SHORT, 'not enough points', points(u))
    transfer(u, target, amount, state, 'point')
    return reply(0, 'ok', points(u, gift_point=amount))


def send_gift_in_message(q, u):
    return gift_points(q, u, users.get(num(q, 'target_uid')), 'gift')


def send_gift_in_zzalbe(q, u):
    p = posts.get(num(q, 'zid'))
    r = gift_points(q, u, p and users[p['uid']], 'gift')
    if r['result_code'] == 0:
        p['comments'].append(dict(comment_id=next_id('comment'), uid=u['id'], comment='', reg_time=now(),
                                  is_gift=1, gift_point=num(q, 'point'), type=1))
    return r


def send_gift(q, u):
    cost, f = PRICES['point_chat'] * max(num(q, 'box'), 1), users.get(num(q, 'fid'))
    if not f:
        return reply(-1, 'no such user', points(u))
    if u['point'] < cost:
        return reply(SHORT, 'not enough points', points(u))
    transfer(u, f, cost, 'gift')
    return reply(0, 'ok', points(u, gift_cash=cost))


def exchange(u, src, dst, amount):
    if amount <= 0 or u[src] < amount:
        return reply(SHORT, 'not enough ' + src, {'point': u['point'], 'cash': u['cash']})
    move(u, src, -amount, 'exchange')
    move(u, dst, amount, 'exchange')
    return reply(0, 'ok', {'point': u['point'], 'cash': u['cash']})


def exchange_point2cash(q, u):
    return exchange(u, 'point', 'cash', num(q, 'point'))


def exchange_cash2point(q, u):
    return exchange(u, 'cash', 'point', num(q, 'cash'))


def withdraw(q, u, **details):
    cash = num(q, 'cash')
    if cash <= 0 or u['cash'] < cash:
        return reply(SHORT, 'not enough cash', points(u))
    move(u, 'cash', -cash, 'withdraw')
    tickets.append(dict(uid=u['id'], type='withdraw', cash=cash, date=now(), **details))
    return reply(0, 'ok', points(u))


def withdraw_cash(q, u):
    return withdraw(q, u, **{k: q.get(k, '') for k in ('name', 'phone_number', 'address', 'bank', 'account_number',
                                                        'resident_number')})


def paypal(q, u):
    if not u['verified_email'] or u['verified_email'] != q.get('email'):
        return reply(-1, 'email not verified', points(u))
    return withdraw(q, u, email=q['email'])


def share_facebook(q, u):
    if u['shared'] == time.strftime('%Y-%m-%d'):
        return reply(-1, 'already shared today', points(u))
    u['shared'] = time.strftime('%Y-%m-%d')
    move(u, 'point', PRICES['point_share'], 'share')
    return reply(0, 'ok', points(u))


def der(b, i):
    n, i = b[i + 1], i + 2
    if n & 0x80:
        n, i = int.from_bytes(b[i:i + (n & 0x7f)], 'big'), i + (n & 0x7f)
    return b[i:i + n], i + n


def signature_ok(data, signature):
    try:  # SHA1withRSA over the purchase data, as store purchases are signed
        key_file = os.environ.get('BACKEND_IAB_KEY_FILE', '')  # read per request, so the operator may set it later
        key = os.environ.get('BACKEND_IAB_KEY') or (open(key_file).read() if os.path.isfile(key_file) else '')
        spki = der(base64.b64decode(key), 0)[0]
        rsa = der(der(spki, der(spki, 0)[1])[0][1:], 0)[0]
        n, i = der(rsa, 0)
        e = der(rsa, i)[0]
        n, size = int.from_bytes(n, 'big'), len(n.lstrip(b'\0'))
        m = pow(int.from_bytes(base64.b64decode(signature), 'big'), int.from_bytes(e, 'big'), n).to_bytes(size, 'big')
        digest = bytes.fromhex('3021300906052b0e03021a05000414') + hashlib.sha1(data.encode()).digest()
        return m == b'\0\1' + b'\xff' * (size - len(digest) - 3) + b'\0' + digest
    except (KeyError, ValueError, IndexError):
        return False


def purchase_item(q, u):
    sku, order = q.get('productId', ''), q.get('orderId', '')
    try:
        data = json.loads(q.get('purchase_data', ''))
    except ValueError:
        data = {}
    if sku not in PRODUCTS or data.get('productId') != sku or data.get('orderId') != order \
            or not signature_ok(q['purchase_data'], q.get('purchase_signature', '')):
        return reply(-1, 'purchase not verified')
    if any(order in v['orders'] for v in users.values()):
        return reply(-2, 'purchase already used')
    u['orders'].add(order)
    move(u, 'point', PRODUCTS[sku], 'purchase')
    return reply(0, 'ok', dict(point=u['point'], purchased_point=PRODUCTS[sku], price=PRODUCTS[sku], msg='ok'))


# ---- rooms for video calls

def payer(*us):
    return next((v for v in us if v and v['sex'] == MALE), None)


def room_info(r, me):
    other = users.get(r['join_uid'] if r['create_uid'] == me['id'] else r['create_uid'])
    return dict(id=r['id'], room_url=r['room_url'], room_id=r['room_id'], create_uid=r['create_uid'],
                join_uid=r['join_uid'], type=r['type'], user_info=other and user_info(other), point=me['point'],
                chat_max_time=None)


def new_room(q, u, kind, **kw):
    rid = next_id('room')
    r = rooms[rid] = dict(id=rid, room_id='%d%s' % (rid, secrets.token_hex(6)), room_url='http://%s/rtc' % q['_host'],
                          type=kind, create_uid=u['id'], join_uid=0, state='open', left=set(), rtc=set(), **kw)
    return r


def wants(prefs, b):
    return prefs['fav_sex'] in (-1, b['sex']) and prefs['fav_nation'] in ('auto', '', b['nation'])


def join_room(q, u):
    if u['sex'] == MALE and u['point'] < PRICES['point_chat']:
        return reply(SHORT, 'not enough points')
    mine = dict(fav_sex=num(q, 'fav_sex', -1), fav_nation=q.get('fav_nation', 'auto'))
    for r in rooms.values():
        if r['state'] == 'open' and r['create_uid'] == u['id']:
            r['state'] = 'closed'
    for r in rooms.values():
        c = users[r['create_uid']]
        if r['type'] == num(q, 'room_type', RANDOM_ROOM) and r['state'] == 'open' and c['sex'] != u['sex'] \
                and not blocked(u, c) and wants(mine, c) and wants(r, u):
            r.update(join_uid=u['id'], state='joined')
            return reply(0, 'ok', room_info(r, u))
    r = new_room(q, u, num(q, 'room_type', RANDOM_ROOM), **mine)
    return reply(0, 'ok', room_info(r, u))


def send_direct(q, u):
    f, t = users.get(num(q, 'from_uid')), users.get(num(q, 'to_uid'))
    if not f or not t or blocked(f, t):
        return reply(-1, 'cannot call this user')
    if t['busy'] or any(r['state'] in ('ringing', 'talking') and t['id'] in (r['create_uid'], r['join_uid'])
                        for r in rooms.values()):
        return reply(-2, 'the user is busy')
    p = payer(f, t)
    if p and p['point'] < PRICES['point_chat']:
        return reply(SHORT if p is f else -1, 'not enough points')
    r = new_room(q, f, DIRECT_ROOM, fav_sex=-1, fav_nation='auto')
    r.update(join_uid=t['id'], state='ringing')
    return reply(0, 'ok', room_info(r, f))


def my_room(q, u, states):
    r = rooms.get(num(q, 'room_id'))
    return r if r and u['id'] in (r['create_uid'], r['join_uid']) and r['state'] in states else None


def accept_direct(q, u):
    r = my_room(q, u, ('ringing',))
    if not r or r['join_uid'] != u['id']:
        return reply(-1, 'the call is over')
    r['state'] = 'accepted'
    return reply(0, 'ok', room_info(r, u))


def cancel_video_chat(q, u):
    r = my_room(q, u, ('open', 'ringing', 'accepted', 'joined', 'talking'))
    if r:
        r['state'] = 'closed'
    return reply()


def start_chat(q, u):
    r = my_room(q, u, ('accepted', 'joined', 'talking'))
    if not r:
        return reply(-1, 'the call is over')
    r['state'] = 'talking'
    p = payer(users.get(r['create_uid']), users.get(r['join_uid']))
    info = room_info(r, u)
    info['chat_max_time'] = p['point'] // PRICES['point_chat'] * 60 if p else 3600
    return reply(0, 'ok', info)


def leave_room(q, u):
    r = rooms.get(num(q, 'room_id'))
    if not r or u['id'] not in (r['create_uid'], r['join_uid']) or u['id'] in r['left']:
        return reply(-1, 'not in this room', points(u))
    r['left'].add(u['id'])
    r['state'], u['busy'] = 'closed', 0
    minutes = math.ceil(num(q, 'duration_in_second') / 60) if num(q, 'duration_in_second') > 0 else 0
    if u['sex'] == MALE:
        move(u, 'point', -min(minutes * PRICES['point_chat'], u['point']), 'call')
    elif minutes:
        move(u, 'cash', minutes * PRICES['point_chat'], 'call')
    return reply(0, 'ok', points(u))


def rtc(path):  # the call's room server that room_url names: /rtc/join|leave/<room_id>/<client id>, who is in
    m = re.match(r'/rtc/(join|leave)/(\w+)/(\w+)$', path)
    r = m and next((r for r in rooms.values() if r['room_id'] == m.group(2)), None)
    if not r or (m.group(1) == 'join' and r['state'] == 'closed'):
        return {'result': 'ERROR'}
    (r['rtc'].discard if m.group(1) == 'leave' else r['rtc'].add)(m.group(3))
    return {'result': 'SUCCESS', 'clients': len(r['rtc'])}


# ---- posts (zzalbe)

def zzal_view(p):
    a = users[p['uid']]
    return dict(zzalbe_id=p['id'], title='', content=p['content'], image=p['image'], regtime=p['regtime'],
                category=p['category'], is_profile_image=int(p['category'] == 1), is_profile_video=0,
                profile_video_url='', hits=p['hits'], recommends=len(p['recommends']), comments=len(p['comments']),
                event=0, event_point=0, uid=a['id'], img_small=a['img_small'], nickname=a['nickname'], sex=a['sex'],
                birth=a['birth'], online=a['online'], busy=a['busy'], nation=a['nation'], nation_name=a['nation_name'])


def comment_view(c):
    a = users[c['uid']]
    return dict(c, event_icon_url='', point=a['point'], screenshot=a['screenshot'], online=a['online'],
                busy=a['busy'], latitude=a['latitude'], longitude=a['longitude'], img_small=a['img_small'],
                nickname=a['nickname'], sex=a['sex'], birth=a['birth'], nation=a['nation'],
                nation_name=a['nation_name'])


def locate(q, u):
    if 'latitude' in q:
        u['latitude'], u['longitude'] = float(q['latitude']), float(q.get('longitude', 0))


def create_zzalbe(q, u):
    pid = next_id('post')
    posts[pid] = dict(id=pid, uid=u['id'], content=q.get('content', ''), image=q.get('image_urls', ''),
                      category=num(q, 'category'), regtime=now(), created=time.time(), hits=0, recommends=set(),
                      comments=[])
    return reply(0, 'ok')


def own_post(q, u):
    p = posts.get(num(q, 'zzalbe_id'))
    return p if p and p['uid'] == u['id'] else None


def update_zzalbe(q, u):
    p = own_post(q, u)
    if not p:
        return reply(-1, 'no such post')
    p.update(content=q.get('content', ''), image=q.get('image_urls', ''), category=num(q, 'category'))
    return reply(0, 'ok')


def delete_zzalbe(q, u):
    p = own_post(q, u)
    if not p:
        return reply(-1, 'no such post')
    del posts[p['id']]
    return reply(0, 'ok')


def get_zzalbes(q, u):
    locate(q, u)
    cat = num(q, 'category', -1)
    found = [p for p in posts.values() if not blocked(u, users[p['uid']])
             and (cat == -1 or (cat == -2 and p['uid'] == u['id']) or p['category'] == cat)][::-1]
    week = [p for p in posts.values() if p['recommends'] and p['created'] > time.time() - 7 * 86400]
    best = max(week, key=lambda p: len(p['recommends']), default=None)
    page = found[num(q, 'offset'):num(q, 'offset') + num(q, 'limit', 50)]
    return reply(0, 'ok', dict(zzalbes=[zzal_view(p) for p in page], latest_best_zzalbe=best and zzal_view(best)))


def get_zzalbe_content(q, u):
    locate(q, u)
    p = posts.get(num(q, 'zzalbe_id'))
    if not p:
        return reply(-1, 'no such post')
    if p['uid'] != u['id']:
        p['hits'] += 1
    return reply(0, 'ok', dict(content=p['content'], recommend_status=int(u['id'] in p['recommends']),
                               comments=[comment_view(c) for c in p['comments']]))


def get_zzalbe_comments(q, u):
    locate(q, u)
    p = posts.get(num(q, 'zzalbe_id'))
    return reply(0, 'ok', [comment_view(c) for c in p['comments']]) if p else reply(-1, 'no such post')


def write_comment(q, u):
    p = posts.get(num(q, 'zzalbe_id'))
    if not p or not q.get('comment', '').strip():
        return reply(-1, 'cannot comment')
    p['comments'].append(dict(comment_id=next_id('comment'), uid=u['id'], comment=q['comment'], reg_time=now(),
                              is_gift=0, gift_point=0, type=0))
    return reply()


def delete_comment(q, u):
    p = posts.get(num(q, 'zzalbe_id'))
    if not p:
        return reply(-1, 'no such post')
    keep = [c for c in p['comments'] if c['comment_id'] != num(q, 'comment_id') or u['id'] not in (c['uid'], p['uid'])]
    if len(keep) == len(p['comments']):
        return reply(-1, 'no such comment')
    p['comments'] = keep
    return reply()


def recommend_zzalbe(q, u):
    p = posts.get(num(q, 'zzalbe_id'))
    if not p or u['id'] in p['recommends']:
        return reply(-1, 'already recommended', p and len(p['recommends']) or 0)
    p['recommends'].add(u['id'])
    return reply(0, 'ok', len(p['recommends']))


def publish_release(q):  # not an app endpoint: lets a test or operator publish a release (version_code 0: none newer)
    release.update(version_code=num(q, 'version_code'), force_update=num(q, 'force_update'),
                   update_msg=q.get('update_msg', ''))
    return reply()


def refuse_signin(q):  # not an app endpoint: lets a test or operator refuse a device's sign-in (code 0: allow again)
    u = users.get(by_device.get(q.get('device_id')))
    if not u:
        return reply(-1, 'not signed up')
    u['refusal'] = (num(q, 'code'), q.get('msg', '')) if num(q, 'code') else None
    return reply()


def add_announce(q):  # not an app endpoint: lets a test or operator post an announcement
    announces.append(dict(id=len(announces) + 1, title=q.get('title', ''), desc=q.get('desc', ''), date=now()))
    return reply()


# ---- offerwall ad server: {"Result": ...} replies; a customer is known by its "ci" header

def adsync(name, q):
    uid = ad_users.setdefault(q.get('_ci', ''), str(len(ad_users) + 1))
    # no paying ads are served here (the list holds two house entries worth 0), so no customer earns offerwall points
    extra = {'getCheck': {'Uid': uid, 'PubIdx': '1'}, 'getPoint': {'Point': 0}, 'setPoint': {'Point': 0},
             'appStarted': {'Final': 1}, 'actionCompleted': {'Final': 1}}
    if name == 'getAdList':
        page = 'http://%s/adsync/adWeb?ci=%s&' % (q['_host'], uid)
        ads = [dict(AdNo=no, ClickCode=code, AdActionType=kind, AgeLimit=0, AlertMsg=alert, DetailUrl=page + 'ad=%d' % no,
                    ThumbImg=None, AdSubject=subject, AdAction=action, Color='#3f51b5', FrontPoint='0')
               for no, code, kind, alert, subject, action in ((1, 0, 'W', '', 'Partner page', 'Visit'),
                                                              (2, 10, 'I', 'Installed already', 'Partner app', 'Install'))]
        extra[name] = dict(SavePoint=0, PointName='P', CsUrl=page + 'cs=1', AdList=ads, CompleteList=[],
                           BannerList=[dict(Seq=2, ImgUrl=None, LinkUrl=page + 'banner=1')])
    if name not in extra:
        return None
    return dict({'Result': True, 'ResultCode': 0, 'ResultOpen': 0, 'ResultMsg': ''}, **extra[name])


# handlers taking (q) need no user; those taking (q, u) get the user named by the "uid" field
OPEN = {'signup': signup, 'signin': signin, 'loadUserInfo': load_user_info, 'checkNickname': check_nickname,
        'addSupport': add_support, 'checkOnline': check_online, 'getAnnounceList': get_announce_list,
        'getUpdateInfo': get_update_info}
BY_USER = {'signout': signout, 'updateProfile': update_profile, 'updatePhoto': update_photo,
           'addReportUser': add_report, 'getUserHistory': get_user_history, 'sendGift': send_gift,
           'joinRoom2': join_room, 'leaveRoom2': leave_room, 'registerGCMToken': register_token,
           'uploadFile': upload_file, 'verifyEmail': verify_email, 'verifyEmailCode': verify_email_code,
           'updateSetting': update_setting, 'exchangePoint2Cash': exchange_point2cash,
           'exchangeCash2Point': exchange_cash2point, 'widthdrawCash': withdraw_cash, 'setLineBusy': set_line_busy,
           'sendDirectVideoChat2': send_direct, 'acceptDirectVideoChat2': accept_direct,
           'startVideoChat': start_chat, 'randomStartVideoChat': start_chat, 'cancelVideoChat': cancel_video_chat,
           'setBlackUser': set_black_user, 'sendNoteOne': send_note_one, 'paypal': paypal,
           'shareFacebook': share_facebook, 'purchaseItem': purchase_item, 'getLiveList': get_live_list,
           'sendGiftInMessage': send_gift_in_message, 'sendGiftInZzalbe': send_gift_in_zzalbe,
           'createZzalbe': create_zzalbe, 'updateZzalbe': update_zzalbe, 'deleteZzalbe': delete_zzalbe,
           'getZzalbes': get_zzalbes, 'getZzalbeContent': get_zzalbe_content,
           'getZzalbeComments': get_zzalbe_comments, 'writeZzalbeComment': write_comment,
           'deleteZzalbeComment': delete_comment, 'recommendZzalbe': recommend_zzalbe}


def parse_body(body, ctype):
    fields, files = {}, {}
    if ctype.startswith('multipart/'):
        boundary = re.search(r'boundary="?([^";]+)', ctype).group(1).encode()
        for part in body.split(b'--' + boundary)[1:-1]:
            head, _, data = part[2:].partition(b'\r\n\r\n')
            head, data = head.decode('utf-8', 'replace'), data[:-2]
            name, fname = re.search(r'[; ]name="([^"]*)"', head), re.search(r'filename="([^"]*)"', head)
            if fname:
                files[name.group(1)] = (fname.group(1), data)
            elif name:
                fields[name.group(1)] = data.decode('utf-8')
    else:
        fields = {k: v[0] for k, v in parse_qs(body.decode('utf-8'), keep_blank_values=True).items()}
    return fields, files


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, status, data, ctype='application/json; charset=utf-8'):
        if not isinstance(data, bytes):
            data = json.dumps(data).encode()
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.startswith('/adsync/'):
            return self.do_POST()
        path = os.path.join(UPLOADS, os.path.basename(self.path.split('?')[0]))
        if not self.path.startswith('/files/') or not os.path.isfile(path):
            return self.send(404, b'not found', 'text/plain')
        with open(path, 'rb') as f:
            self.send(200, f.read(), mimetypes.guess_type(path)[0] or 'application/octet-stream')

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        fields, files = parse_body(body, self.headers.get('Content-Type', ''))
        name = self.path.split('?')[0].rstrip('/').rsplit('/', 1)[-1]
        q = dict(fields, _files=files, _host=self.headers.get('Host', self.server.host),
                 _lang=self.headers.get('App-lang-name', ''), _ci=self.headers.get('ci', ''),
                 _version=self.headers.get('App-version-code', '0'), _package=self.headers.get('App-package', ''))
        with LOCK:
            if self.path.startswith('/adsync/'):
                result = adsync(name, q)
            elif self.path.startswith('/rtc/'):
                result = rtc(self.path.split('?')[0])
            elif self.path.startswith('/admin/announce'):
                result = add_announce(q)
            elif self.path.startswith('/admin/release'):
                result = publish_release(q)
            elif self.path.startswith('/admin/refuse'):
                result = refuse_signin(q)
            elif self.path.startswith('/admin/tickets'):
                result = reply(data=tickets)
            elif not self.path.startswith('/index.php/api/'):
                result = None
            elif name in OPEN:
                result = OPEN[name](q)
            elif name in BY_USER:
                u = users.get(num(q, 'uid'))
                result = BY_USER[name](q, u) if u else reply(-1, 'unknown user')
            else:
                result = None
        self.send(404, reply(-1, 'no such endpoint')) if result is None else self.send(200, result)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else int(os.environ.get('BACKEND_PORT', 0))
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.host = '127.0.0.1:%d' % server.server_port
    if len(sys.argv) > 2:
        with open(sys.argv[2] + '.tmp', 'w') as f:
            f.write('%d\n' % server.server_port)
        os.replace(sys.argv[2] + '.tmp', sys.argv[2])
    print('backend listening on %s, uploads in %s' % (server.host, UPLOADS), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
