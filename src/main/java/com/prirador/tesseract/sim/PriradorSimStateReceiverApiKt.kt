package com.prirador.tesseract.sim
