#!/usr/bin/env python3
"""Renders a scheduled report's data file as a PDF and prints the PDF's path.

Usage: generate_chart_pdf.py -f DATA.json

DATA.json holds "reportConfigs" (reportName, reportDescr, dashboardName, creator, reportStart,
reportEnd in epoch milliseconds) and "chartData", one entry per dashboard widget: chartName,
chartType and data. A list widget's data is [{queryName, queryUrl}]; every other widget's data is
{groupByHeaders, aggregationHeaders, rows: [{groupByValues, aggregationValues}]}. Each widget gets
a heading, a bar per row for its first numeric aggregation and a table of its rows. The PDF is
written under /tmp, plain PDF 1.4 with the standard Helvetica font, and needs only Python 3.
"""
import argparse
import json
import sys
import tempfile
import time

PAGE_W, PAGE_H = 612, 792
MARGIN = 50
LINE = 14
MAX_ROWS = 40


def fmt_time(millis):
    return time.strftime('%Y-%m-%d %H:%M:%S UTC', time.gmtime(millis / 1000.0))


def pdf_text(s):
    s = str(s).encode('latin-1', 'replace').decode('latin-1')
    return s.replace('\\', '\\\\').replace('(', '\\(').replace(')', '\\)')


def cell(value):
    if isinstance(value, dict):
        if value.get('isTime'):
            return fmt_time(value.get('val', 0))
        text = value.get('tooltipVal', value.get('val', ''))
        if 'endVal' in value:
            text = '%s - %s' % (text, value.get('endTooltipVal', value['endVal']))
        return str(text)
    if isinstance(value, float):
        return ('%.2f' % value).rstrip('0').rstrip('.')
    return str(value)


def header_name(h):
    name = h.get('displayName') or h.get('internalName') or ''
    if 'funcDisplayName' in h:
        return ('%s(%s)' % (h['funcDisplayName'], name)) if name else h['funcDisplayName']
    return name


class Pages:
    """Lays out text lines and bars top to bottom, starting a new page when one is full."""

    def __init__(self):
        self.pages = []
        self.new_page()

    def new_page(self):
        self.ops = []
        self.pages.append(self.ops)
        self.y = PAGE_H - MARGIN

    def room(self, height):
        if self.y - height < MARGIN:
            self.new_page()

    def text(self, s, size=10, indent=0):
        self.room(LINE)
        width = int((PAGE_W - 2 * MARGIN - indent) / (size * 0.5))
        s = str(s)
        self.ops.append('BT /F1 %d Tf %d %d Td (%s) Tj ET' % (size, MARGIN + indent, self.y - size,
                                                              pdf_text(s[:width])))
        self.y -= max(LINE, size + 6)

    def bar(self, label, value, maximum):
        self.room(LINE)
        full = PAGE_W - 2 * MARGIN - 200
        width = 0 if maximum <= 0 else max(1, int(full * value / maximum))
        self.ops.append('0.25 0.5 0.8 rg %d %d %d 10 re f 0 g' % (MARGIN + 150, self.y - 11, width))
        self.ops.append('BT /F1 8 Tf %d %d Td (%s) Tj ET' % (MARGIN, self.y - 10, pdf_text(label[:30])))
        self.ops.append('BT /F1 8 Tf %d %d Td (%s) Tj ET' % (MARGIN + 155 + width, self.y - 10,
                                                          pdf_text(cell(value))))
        self.y -= LINE

    def gap(self):
        self.y -= LINE / 2


def write_pdf(pages, out):
    objects = ['<< /Type /Catalog /Pages 2 0 R >>', None,
               '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>']
    kids = []
    for ops in pages:
        stream = '\n'.join(ops).encode('latin-1')
        objects.append(b'<< /Length %d >>\nstream\n' % len(stream) + stream + b'\nendstream')
        objects.append('<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Resources << /Font << /F1 3 0 R >> >> '
                       '/Contents %d 0 R >>' % (PAGE_W, PAGE_H, len(objects)))
        kids.append('%d 0 R' % len(objects))
    objects[1] = '<< /Type /Pages /Kids [%s] /Count %d >>' % (' '.join(kids), len(kids))
    data = bytearray(b'%PDF-1.4\n')
    offsets = []
    for i, obj in enumerate(objects, 1):
        offsets.append(len(data))
        body = obj if isinstance(obj, bytes) else obj.encode('latin-1')
        data += b'%d 0 obj\n' % i + body + b'\nendobj\n'
    xref = len(data)
    data += b'xref\n0 %d\n0000000000 65535 f \n' % (len(objects) + 1)
    for off in offsets:
        data += b'%010d 00000 n \n' % off
    data += b'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objects) + 1, xref)
    out.write(bytes(data))


def render(report):
    pages = Pages()
    configs = report.get('reportConfigs', {})
    pages.text(configs.get('reportName', ''), size=18)
    if configs.get('reportDescr'):
        pages.text(configs['reportDescr'])
    pages.text('Dashboard: %s' % configs.get('dashboardName', ''))
    pages.text('Created by: %s' % configs.get('creator', ''))
    if 'reportStart' in configs and 'reportEnd' in configs:
        pages.text('From %s to %s' % (fmt_time(configs['reportStart']), fmt_time(configs['reportEnd'])))
    for chart in report.get('chartData', []):
        pages.gap()
        pages.room(3 * LINE)
        pages.text(chart.get('chartName') or chart.get('chartType', ''), size=13)
        data = chart.get('data')
        if isinstance(data, list):
            for query in data:
                pages.text(query.get('queryName', ''), indent=10)
                pages.text(query.get('queryUrl', ''), size=7, indent=20)
            continue
        data = data or {}
        rows = data.get('rows', [])
        if not rows:
            pages.text('No results', indent=10)
            continue
        rows = rows[:MAX_ROWS]
        labels = [', '.join(cell(v) for v in row.get('groupByValues', [])) or 'All' for row in rows]
        firsts = [(row.get('aggregationValues') or [None])[0] for row in rows]
        if all(isinstance(v, (int, float)) for v in firsts):
            top = max(firsts)
            for label, value in zip(labels, firsts):
                pages.bar(label, value, top)
            pages.gap()
        headers = [header_name(h) for h in data.get('groupByHeaders', []) + data.get('aggregationHeaders', [])]
        if headers:
            pages.text(' | '.join(headers), size=9, indent=10)
        for row in rows:
            values = row.get('groupByValues', []) + row.get('aggregationValues', [])
            pages.text(' | '.join(cell(v) for v in values), size=8, indent=10)
    return pages.pages


def main():
    parser = argparse.ArgumentParser(description='Render a scheduled report data file as a PDF.')
    parser.add_argument('-f', '--file', required=True, help='JSON data file of the report')
    args = parser.parse_args()
    with open(args.file, encoding='utf-8') as f:
        report = json.load(f)
    pages = render(report)
    with tempfile.NamedTemporaryFile(prefix='scheduled_report_', suffix='.pdf', dir='/tmp', delete=False) as out:
        write_pdf(pages, out)
    sys.stdout.write(out.name)


if __name__ == '__main__':
    main()
